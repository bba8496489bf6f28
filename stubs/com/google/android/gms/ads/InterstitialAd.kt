// Stand-in for Google Mobile Ads' old interstitial API (not served in a form that fits this code):
// a load is answered on the main thread, loaded once MobileAds was initialised, else with an error.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object MobileAds {
    internal var initialized = false

    @JvmStatic
    fun initialize(context: Context, appId: String?) {
        initialized = true
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError?) {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (MobileAds.initialized) adListener?.onAdLoaded()
            else adListener?.onAdFailedToLoad(LoadAdError(0, "MobileAds is not initialized"))
        }
    }

    fun show() {
        Log.i("InterstitialAd", "Interstitial shown: $adUnitId")
    }
}
