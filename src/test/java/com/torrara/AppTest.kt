package com.torrara

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.ProfileManager
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Does the host's part for each test: Firebase started as the manifest declares it, and no state left behind. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val listening = mutableListOf<ServerSocket>()

    @Before
    fun startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.torrara.firebaseinitprovider")
        ProfileManager.clear()
        ShadowVpnService.setPrepareResult(null) // the VPN permission was given before
    }

    @After
    fun stopApp() {
        Core.stopService()
        listening.forEach { it.close() }
        System.clearProperty("firebase.database.url")
        FirebaseApp.clearInstancesForTest()
    }

    /** A port on 127.0.0.1 with a server listening. */
    fun listen() = ServerSocket(0).also { listening += it }.localPort

    /** The Base64 server list that the database gives: one ss:// line per (name, port). */
    fun servers(vararg servers: Pair<String, Int>): String {
        val userInfo = Base64.encodeToString("aes-256-gcm:secret".toByteArray(), Base64.NO_WRAP)
        val lines = servers.joinToString("\n") { (name, port) -> "ss://$userInfo@127.0.0.1:$port#$name" }
        return Base64.encodeToString(lines.toByteArray(), Base64.NO_WRAP)
    }

    /** Points the database stand-in at a Configs node written on this machine. */
    fun configs(servers: String, appVersion: Int = 95, provider: String = "google", showAds: String = "false") {
        val dir = File(System.getProperty("java.io.tmpdir"), "db-${System.nanoTime()}").apply { mkdirs() }
        File(dir, "Configs.json").writeText(JSONObject(mapOf("show_ads" to showAds, "provider" to provider,
            "is_app_id" to "is-app", "google_app_id" to "google-app", "fb_interstitial_id" to "fb-unit",
            "google_interstitial_id" to "google-unit", "servers" to servers, "app_version" to appVersion)).toString())
        System.setProperty("firebase.database.url", dir.toURI().toString())
    }

    /** Runs the main looper 0.1 s at a time, waiting for other threads too, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Only the web listing resolves, so a market: intent throws ActivityNotFoundException. */
    fun storeOnlyOnWeb() {
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torrara"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
    }

    /** The texts of the TextViews that the window shows. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
