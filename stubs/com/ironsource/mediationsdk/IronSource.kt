// Stand-in for the IronSource SDK (not served by any registry): the interstitial calls this app makes.
// A load is answered on the main thread, ready once init was called, else with a load error.
package com.ironsource.mediationsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

object IronSource {
    internal var initialized = false
    private var listener: InterstitialListener? = null

    @JvmStatic
    fun init(activity: Activity, appKey: String?) {
        initialized = true
    }

    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    fun loadInterstitial() {
        Log.i("IronSource", "Loading an interstitial")
        Handler(Looper.getMainLooper()).post {
            if (initialized) listener?.onInterstitialAdReady()
            else listener?.onInterstitialAdLoadFailed(IronSourceError(510, "IronSource is not initialized"))
        }
    }

    fun showInterstitial() {
        Log.i("IronSource", "Interstitial shown")
    }
}
