/*
 * Robolectric tests of SplashActivity against Configs written by configs(). They cover importing
 * servers and ad settings and then starting MainActivity, offering only the update when
 * app_version is newer, offering only Close without a network, and keeping Start off when the read
 * fails. Start becomes usable only after the main looper has run for 9 s, so each test advances
 * that clock with ShadowLooper.
 */
package com.torrara

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.github.shadowsocks.database.ProfileManager
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class SplashActivityTest : AppTest() {
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun importsTheConfigurationAndStartsMain() {
        val us = listen()
        // US-1 and US-2 share one port; the saved list names each country once, in first-seen
        // order, giving "US,DE".
        configs(servers("US-1" to us, "DE-1" to listen(), "US-2" to us))
        val splash = splash()
        val prefs = splash.getSharedPreferences("com.torrara", 0)
        waitFor { prefs.getString("country", null) != null }
        assertEquals("US,DE", prefs.getString("country", null))
        val ads = PreferenceManager.getDefaultSharedPreferences(splash)
        // Each ad setting from the Configs node must appear in the default preferences under its
        // AdsUtils key.
        assertEquals(listOf("false", "google", "is-app", "google-app", "fb-unit", "google-unit"),
            listOf(AdsUtils.SHOW_ADS, AdsUtils.PROVIDER, AdsUtils.IS_APP_ID, AdsUtils.GOOGLE_APP_ID,
                AdsUtils.FACEBOOK_INTERSTITIAL_ID, AdsUtils.GOOGLE_INTERSTITIAL_ID).map { ads.getString(it, null) })
        val profiles = ProfileManager.getAllProfiles()!!
        assertEquals(listOf("US-1", "DE-1", "US-2"), profiles.map { it.formattedName })
        // The first profile must carry the host, port, method and password that servers() encoded.
        assertEquals(listOf("127.0.0.1", us, "aes-256-gcm", "secret"), profiles[0].run { listOf(host, remotePort, method, password) })

        val start = splash.findViewById<MaterialButton>(R.id.buttonstart)
        start.performClick()
        // A click before the delay has run must start nothing.
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        assertEquals("Start", start.text.toString())
        start.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNewerVersionOnlyOffersTheUpdate() {
        // An app_version of 96 is one above configs()'s default of 95.
        configs(servers("US-1" to listen()), appVersion = 96)
        // Runs twice: first with the market app resolvable, then with only the web listing.
        for (webOnly in listOf(false, true)) {
            if (webOnly) storeOnlyOnWeb()
            val splash = splash()
            waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
            assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.buttonstart).visibility)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assert("New version available" in texts(dialog.window!!.decorView))
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            val store = if (webOnly) "https://play.google.com/store/apps/details" else "market://details"
            assertEquals("$store?id=com.torrara", shadowOf(splash).nextStartedActivity.dataString)
            // Clears the recorded dialogs so that the next pass finds its own dialog.
            ShadowDialog.reset()
        }
    }

    @Test
    fun withoutWifiOrCellularOnlyCloseIsOffered() {
        // A null active network info means there is no connection of any kind.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        configs(servers("US-1" to listen()))
        val splash = splash()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assert(" Not Found Internet Connection" in texts(dialog.window!!.decorView))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assert(splash.isFinishing)
    }

    @Test
    fun aFailedReadLeavesStartOff() {
        // A database URL pointing at a missing directory makes the read fail.
        System.setProperty("firebase.database.url", "file:/nonexistent/")
        val splash = splash()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The real sleep between the two looper runs lets work on other threads finish.
        Thread.sleep(200)
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        val start = splash.findViewById<MaterialButton>(R.id.buttonstart)
        assertEquals("Loading", start.text.toString())
        start.performClick()
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
