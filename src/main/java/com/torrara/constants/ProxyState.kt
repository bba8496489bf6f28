/*
 * Two proxy states: connected or stopped.
 */
package com.torrara.constants

enum class ProxyState {
    CONNECTED, STOPPED
}
