/*
 * Loads and shows one Google interstitial ad at a time, but only when the stored show-ads
 * preference is "true". loadInterstitialAd builds a fresh ad from the stored unit id. Its listener
 * sets isLoaded, which showInterstitialAd checks and clears, so callers load, wait for the flag,
 * show, then load again.
 */
package com.torrara.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.torrara.AdsUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError

class AdmobManager(_context: Context, _activity: Activity) {

    private val context = _context
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Set only by the listener, showInterstitialAd and changeLoadStatus, and it guards every
     * show() call.
     */
    private var isLoaded: Boolean = false
    /**
     * Counts failed loads over this object's whole life and is never reset.
     */
    private var loadCount = 0

    fun loadInterstitialAd() {
        val showAds = sharedPreferences.getString(AdsUtils.SHOW_ADS, AdsUtils.DEFAULT_SHOW_ADS)
        if (showAds == "true") {
            interstitialAd = InterstitialAd(context)
            val interstitialUnitId = sharedPreferences.getString(AdsUtils.GOOGLE_INTERSTITIAL_ID, AdsUtils.DEFAULT_GOOGLE_INTERSTITIAL_ID)
            interstitialAd.adUnitId = interstitialUnitId
            val adRequest = AdRequest.Builder().build()
            interstitialAd.loadAd(adRequest)
            interstitialAd.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    isLoaded = true
                }

                override fun onAdFailedToLoad(error: LoadAdError?) {
                    super.onAdFailedToLoad(error)
                    isLoaded = false
                    // Retry a limited number of times
                    if (loadCount < 6) loadInterstitialAd()
                    // Incremented after the check, so failures seen at counts 0 through 5 each
                    // start a new load and the seventh failure stops retrying.
                    loadCount++
                }

            }
        }
    }

    fun showInterstitialAd() {
        if (isLoaded) {
            interstitialAd.show()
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
