/*
 * Wraps the IronSource interstitial for one screen. loadInterstitialAd checks the SHOW_ADS
 * preference, registers a listener and requests an ad. The listener's callbacks set the isLoaded
 * flag, which showInterstitialAd and getLoadStatus read. Showing clears the flag, so each loaded
 * ad is shown at most once until the next ready callback. changeLoadStatus lets a caller set the
 * flag directly.
 */
package com.torrara.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.torrara.AdsUtils
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InterstitialListener

class IronsourceManager(_context: Context, _activity: Activity) {

    private val context = _context
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private var isLoaded: Boolean = false
    private var loadCount = 0

    /**
     * Loads nothing unless the SHOW_ADS preference holds the string "true".
     */
    fun loadInterstitialAd() {
        // The preference is compared as text, so any stored value other than "true" skips the
        // request.
        val showAds = sharedPreferences.getString(AdsUtils.SHOW_ADS, AdsUtils.DEFAULT_SHOW_ADS)
        if (showAds == "true") {
            IronSource.setInterstitialListener(object : InterstitialListener {
                override fun onInterstitialAdReady() {
                    isLoaded = true
                }

                override fun onInterstitialAdLoadFailed(error: IronSourceError) {
                    isLoaded = false
                    // Retry a limited number of times: at most six retries across every load.
                    if (loadCount < 6) loadInterstitialAd()
                    loadCount++
                }
            })
            IronSource.loadInterstitial()
        }
    }

    fun showInterstitialAd() {
        if (isLoaded) {
            IronSource.showInterstitial()
            // Without this reset, a second call would try to show an ad that was already shown.
            isLoaded = false
        }
    }

    fun getLoadStatus(): Boolean {
        return isLoaded
    }

    fun changeLoadStatus(isLoaded: Boolean) {
        this.isLoaded = isLoaded
    }
}
