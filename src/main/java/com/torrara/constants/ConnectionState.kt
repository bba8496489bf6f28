/*
 * Lists the four states of a connection: idle, connecting, connected, stop.
 */
package com.torrara.constants

enum class ConnectionState {
    IDLE, CONNECTING, CONNECTED, STOP
}
