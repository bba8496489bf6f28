/*
 * Robolectric tests of AdsManager, each built by ads() after the PROVIDER and SHOW_ADS preferences
 * are written the way the splash stores them. The tests read the load status and count captured
 * log lines. They check that a loaded ad shows once per provider, that nothing loads with ads off
 * or an unknown provider, and that failed loads stop after six retries.
 */
package com.torrara

import android.app.Activity
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class AdsManagerTest : AppTest() {
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    /** AdsManager as MainActivity creates it, after the splash stored these settings. */
    private fun ads(provider: String, showAds: String = "true"): AdsManager {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(AdsUtils.PROVIDER, provider).putString(AdsUtils.SHOW_ADS, showAds).apply()
        return AdsManager(activity, activity)
    }

    /**
     * Counts captured log entries, under any tag, whose message contains the text.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

    @Test
    fun aLoadedAdShowsOnce() {
        IronSource.init(activity, "is-app")
        MobileAds.initialize(activity, "google-app")
        for (provider in listOf("is", "google")) {
            val ads = ads(provider)
            ads.loadInterstitialAd()
            waitFor { ads.getLoadStatus() }
            ads.showInterstitialAd()
            // The second show must do nothing, since the first one clears the loaded flag.
            ads.showInterstitialAd()
            assert(!ads.getLoadStatus())
        }
        // Two providers that each show once give exactly two log lines.
        assertEquals(2, logged("Interstitial shown"))
    }

    @Test
    fun nothingLoadsWhenAdsAreOffOrTheProviderIsUnknown() {
        IronSource.init(activity, "is-app")
        val off = ads("is", showAds = "false")
        off.loadInterstitialAd()
        ShadowLooper.idleMainLooper()
        assert(!off.getLoadStatus())
        val unknown = ads("unity")
        unknown.loadInterstitialAd()
        unknown.showInterstitialAd()
        assert(!unknown.getLoadStatus())
        assertEquals(0, logged("Loading an interstitial"))
    }

    @Test
    fun failedLoadsStopAfterSixRetries() {
        // Leaves IronSource uninitialised so that its loads fail.
        IronSource.initialized = false
        val ironSource = ads("is")
        ironSource.loadInterstitialAd()
        val facebook = ads("fb")
        facebook.loadInterstitialAd()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // The expected seven load messages, for both managers together, equal one first request
        // plus six retries.
        assertEquals(7, logged("Loading an interstitial"))
        assert(!ironSource.getLoadStatus() && !facebook.getLoadStatus())
    }
}
