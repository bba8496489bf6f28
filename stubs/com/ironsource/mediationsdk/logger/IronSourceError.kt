// Stand-in for the IronSource SDK's error (not served by any registry).
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String)
