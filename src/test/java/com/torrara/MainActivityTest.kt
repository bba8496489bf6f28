/*
 * Robolectric tests of MainActivity. main() starts each one with servers imported through aesData,
 * the country list the splash would save, and ads off. Helpers tap a view and wait for the status
 * text to settle, pick a country from the picker's dialog, sample a button's drawn colour and
 * search the window's texts. The tests cover connecting with a speed test against a local HTTP
 * server, a refused server, a denied VPN permission, keeping a picked country, opening the store
 * listing, and ignoring traffic updates for profile 7.
 */
package com.torrara

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.preference.DataStore
import com.google.android.material.button.MaterialButton
import com.hbb20.CountryCodePicker
import com.sun.net.httpserver.HttpServer
import com.torrara.widget.StatsBar
import encrypt.aesData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.InetSocketAddress
import java.net.ServerSocket

class MainActivityTest : AppTest() {
    /** MainActivity after the splash saved these servers, without ads: the wait takes its ten retries. */
    private fun main(vararg servers: Pair<String, Int>): MainActivity {
        aesData(servers(*servers))
        app.getSharedPreferences(app.packageName, 0).edit()
            .putString("country", servers.map { it.first.substringBefore("-") }.distinct().joinToString(",")).apply()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AdsUtils.SHOW_ADS, "false").apply()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.now_connect_server_text).text.toString()

    private fun MainActivity.tap(id: Int, settled: (String) -> Boolean) {
        findViewById<View>(id).performClick()
        // waitFor runs the main looper in 0.1 s steps, so the click's posted work and the
        // service's replies are handled.
        waitFor { settled(status()) }
    }

    /** Picks a country in the picker's dialog, which offers just the saved countries. */
    private fun MainActivity.pick(picker: CountryCodePicker, country: String) {
        picker.launchCountrySelectionDialog()
        // The condition is already true, so this just runs the main looper once for 0.1 s to let
        // the dialog appear.
        waitFor { true }
        val dialog = ShadowDialog.getLatestDialog()
        // Only entries with a code in parentheses are compared, so the picker must offer exactly
        // US then DE.
        assertEquals(listOf("United States (US)", "Germany (DE)"), texts(dialog.window!!.decorView).filter { "(" in it })
        val list = dialog.findViewById<RecyclerView>(com.hbb20.R.id.recycler_countryDialog)
        (0 until list.childCount).map { list.getChildAt(it) }.first { country in texts(it) }.performClick()
    }

    private fun MaterialButton.colour() =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }.getPixel(width / 2, height / 4)

    private fun MainActivity.shows(text: String) = text in texts(window.decorView)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the button's colour is drawn
    fun connectsAndDisconnects() {
        val main = main("US-1" to listen())
        // Any status other than the bare "Status" means the service reported a state.
        main.tap(R.id.img_connect) { it != "Status" }
        assertEquals("Status (US-1)", main.status())
        // Waits for a traffic report, which the connection sends only in the Connected state.
        waitFor { main.findViewById<TextView>(R.id.traffic).text.isNotEmpty() }
        assertEquals("US", main.findViewById<CountryCodePicker>(R.id.country_code_picker).selectedCountryNameCode)
        assertEquals(main.getColor(R.color.material_green_a700), main.findViewById<MaterialButton>(R.id.change_server).colour())
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with 204; the length -1 tells HttpServer that no body follows.
        web.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        web.start()
        // Points StatsBar's test at this local server instead of DEFAULT_TEST_URL.
        DataStore.publicStore.putString(StatsBar.TEST_URL, "http://127.0.0.1:${web.address.port}/")
        main.findViewById<View>(R.id.stats).performClick()
        waitFor { main.findViewById<TextView>(R.id.status).text.startsWith("Success") }
        web.stop(0)
        main.tap(R.id.img_connect) { it == "Status" }
        // After the second tap the service must be in a state that cannot be stopped.
        assert(!main.getState().canStop)
    }

    @Test
    fun aRefusedServerOrPermissionIsShown() {
        // The port comes from a socket that is closed at once, so nothing listens there and
        // connecting is refused.
        val main = main("US-1" to ServerSocket(0).use { it.localPort })
        main.tap(R.id.img_connect) { main.shows(main.getString(R.string.vpn_error, "Connection refused")) }
        // A non-null prepare result makes the next tap ask for VPN permission through an activity
        // started for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP"))
        main.tap(R.id.img_connect) { shadowOf(main).peekNextStartedActivityForResult() != null }
        // Answers that request with RESULT_CANCELED, the reply to a declined permission.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor { main.shows(main.getString(R.string.vpn_permission_denied)) }
    }

    @Test
    fun aPickedCountryIsKept() {
        val main = main("US-1" to listen(), "DE-1" to listen(), "DE-2" to listen())
        val picker = main.findViewById<CountryCodePicker>(R.id.country_code_picker)
        // Before any connection, changing server only shows this hint.
        main.tap(R.id.change_server) { main.shows("Please connect any server firstly to change specific country server.") }
        main.pick(picker, "Germany (DE)")
        waitFor { main.status().startsWith("Status (DE-") }
        main.tap(R.id.change_server) { it.startsWith("Status (DE-") }
        main.pick(picker, "United States (US)")
        waitFor { main.status() == "Status (US-1)" }
    }

    @Test
    fun rateUsOpensTheStoreListing() {
        val main = main()
        for (store in listOf("market://details", "https://play.google.com/store/apps/details")) {
            // On the second pass a market: URI no longer resolves, so the web listing is expected
            // instead.
            if (store.startsWith("https")) storeOnlyOnWeb()
            main.findViewById<View>(R.id.oyver).performClick()
            val listing = shadowOf(main).nextStartedActivity
            assertEquals("$store?id=com.torrara", listing.dataString)
            assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK, listing.flags)
        }
    }

    @Test
    fun onlyTheTotalTrafficShows() {
        val main = main("US-1" to listen())
        val traffic = main.findViewById<TextView>(R.id.traffic)
        main.trafficUpdated(0, TrafficStats(1, 2, 3, 4))
        val shown = traffic.text.toString()
        // TrafficStats(1, 2, 3, 4) is shown as 1 B/s and 2 B/s rates with 3 B and 4 B totals.
        assertEquals("1 B/s ↑ 2 B/s ↓ · 3 B ↑ 4 B ↓", shown)
        main.trafficUpdated(7, TrafficStats(5, 6, 7, 8))
        assertEquals(shown, traffic.text.toString())
    }
}
