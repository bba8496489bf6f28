/*
 * The single test writes Configs with three listening servers and adds a Wi-Fi transport to the
 * active network when it lacks one. It then launches SplashActivity with the package's own launch
 * intent and waits for the saved country list. After running the main looper 9.5 s further, it
 * prints the Start button, the countries and the ad provider. Finally it draws the window to
 * target/splash.png and clicks Start to print the activity that opens.
 */
package com.torrara

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.preference.PreferenceManager
import com.google.android.material.button.MaterialButton
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as Android starts its launcher: `mvn -q test -Dtest=Launch`. It only does the host's
 * part: sample Configs whose servers listen on 127.0.0.1, and a Wi-Fi network when there is none.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTest() {
    @Test
    fun launch() {
        configs(servers("US-1" to listen(), "DE-1" to listen(), "FR-1" to listen()))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The chain gives null with no active network or no capabilities, and != true treats that
        // the same as a missing Wi-Fi transport.
        if (connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) {
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        val prefs = splash.getSharedPreferences(app.packageName, 0)
        waitFor { prefs.getString("country", null) != null }
        // Advances the main looper clock so that work the splash posted with a delay of up to 9.5
        // s runs before the button is read.
        ShadowLooper.idleMainLooper(9500, TimeUnit.MILLISECONDS)
        val start = splash.findViewById<MaterialButton>(R.id.buttonstart)
        println("Start button: \"${start.text}\", clickable ${start.isClickable}, shown ${start.isShown}")
        println("Saved countries: ${prefs.getString("country", null)}; provider: " +
            PreferenceManager.getDefaultSharedPreferences(splash).getString(AdsUtils.PROVIDER, null))
        val view = splash.window.decorView
        // The bitmap takes the decor view's laid-out size; the native graphics mode lets draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/splash.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/splash.png")
        start.performClick()
        println("Tapping Start opens: ${shadowOf(splash).nextStartedActivity?.component?.className}")
    }
}
