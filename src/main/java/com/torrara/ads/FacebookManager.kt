/*
 * Loads and shows one Facebook interstitial at a time when the stored show-ads preference is
 * "true". loadInterstitialAd destroys any earlier ad and builds a new one from the stored
 * placement id. It passes a listener through the load config, and that listener sets isLoaded on
 * success and reloads on error. showInterstitialAd shows only while isLoaded is set and then
 * clears it, so each shown ad needs a fresh load.
 */
package com.torrara.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.torrara.AdsUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class FacebookManager(_context: Context, _activity: Activity) {

    private val context = _context
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private lateinit var interstitialAd: InterstitialAd
    private var isLoaded: Boolean = false
    /**
     * Shared by every retry and never reset, so at most six reloads follow errors in this object's
     * life.
     */
    private var loadCount = 0
    fun loadInterstitialAd() {
        val showAds = sharedPreferences.getString(AdsUtils.SHOW_ADS, AdsUtils.DEFAULT_SHOW_ADS)
        if (showAds == "true") {
            val interstitialUnitId = sharedPreferences.getString(
                AdsUtils.FACEBOOK_INTERSTITIAL_ID, AdsUtils.DEFAULT_FACEBOOK_INTERSTITIAL_ID)
            // Releases the previous ad before the property is replaced. The isInitialized check
            // skips this on the first load, when there is nothing to destroy.
            if (::interstitialAd.isInitialized) interstitialAd.destroy()
            interstitialAd = InterstitialAd(context, interstitialUnitId)
            val interstitialAdListener: InterstitialAdListener =
                object : InterstitialAdListener {
                    override fun onInterstitialDisplayed(ad: Ad?) {
                        // Interstitial ad displayed callback
                    }

                    override fun onInterstitialDismissed(ad: Ad?) {
                        // Interstitial dismissed callback
                    }

                    override fun onError(ad: Ad?, adError: AdError) {
                        // Ad error callback; retry a limited number of times
                        isLoaded = false
                        if (loadCount < 6) loadInterstitialAd()
                        // Incremented after the check, so errors at counts 0 through 5 reload and
                        // the seventh error does not.
                        loadCount++
                    }

                    override fun onAdLoaded(ad: Ad?) {
                        // Interstitial ad is loaded and ready to be displayed
                        isLoaded = true
                    }

                    override fun onAdClicked(ad: Ad?) {
                        // Ad clicked callback
                    }

                    override fun onLoggingImpression(ad: Ad?) {
                        // Ad impression logged callback
                    }
                }

            interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                    .withAdListener(interstitialAdListener)
                    .build()
            )
        }
    }

    fun showInterstitialAd() {
        if (isLoaded) {
            interstitialAd.show()
            // Cleared once shown, so a second call does nothing until onAdLoaded fires for a new
            // load.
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
