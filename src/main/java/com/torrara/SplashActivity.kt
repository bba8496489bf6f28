/*
 * Shows a splash animation, checks connectivity, and listens to the Configs node of a Firebase
 * Realtime Database for ad settings and a Base64 server list. Each snapshot writes the ad keys to
 * default preferences and starts at most one ad SDK, chosen by provider. It also derives a
 * comma-separated country list and then calls resumeActivity. That method saves the countries,
 * clears ProfileManager and passes the server text to aesData. If app_version is above 95 an
 * update dialog replaces the start button; otherwise every stored profile is TCP-pinged and the
 * button is enabled nine seconds later.
 */
package com.torrara

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.View
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.RenderMode
import com.facebook.ads.AudienceNetworkAds
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.ProfileManager
import com.google.android.gms.ads.MobileAds
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.ironsource.mediationsdk.IronSource
import encrypt.aesData
import java.nio.charset.Charset
import java.util.Locale

class SplashActivity : AppCompatActivity() {
    /**
     * Set from app_version on each snapshot and compared against 95 in resumeActivity.
     */
    var latestAppVersion = 0
    var countries: String? = null
    /**
     * Holds the raw Base64 text; resumeActivity asserts it non-null, so it must be assigned before
     * that call.
     */
    var servers: String? = null
    private lateinit var button: MaterialButton
    /**
     * Stays false until nine seconds after the pings start, so earlier taps on the button do
     * nothing.
     */
    var canClick = false
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var ref: DatabaseReference
    private lateinit var configListener: ValueEventListener
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.splash)

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        LottieCompositionFactory.fromAsset(this, "splah_page_animation.json")
        val view = findViewById<LottieAnimationView>(R.id.splashPageAnimationImg)
        view.setOutlineMasksAndMattes(true)
        view.enableMergePathsForKitKatAndAbove(true)
        view.renderMode = RenderMode.HARDWARE
        view.setAnimation(R.raw.splah_page_animation)
        // Only shows a dialog when offline; the rest of onCreate still runs, including the
        // database listener.
        checkInternetConnection()
        val messaging = Firebase.messaging
        messaging.isAutoInitEnabled = true

        firebaseAnalytics = Firebase.analytics
        ref = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/")
            .getReference("Configs")
        // addValueEventListener keeps listening until onDestroy, so this runs again on every change
        // under Configs, re-initializing ads and calling resumeActivity each time.
        configListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing child has a null value, which toString turns into the text "null", so
                // that text is what gets stored. The IDs keep null, which removes the key, so their
                // defaults apply.
                val showAds = snapshot.child("show_ads").value.toString()
                val isAppID = snapshot.child("is_app_id").value?.toString()
                val googleAppId = snapshot.child("google_app_id").value?.toString()
                // Locale.ROOT keeps the lowercasing independent of the device language, so "FB"
                // always matches "fb" in initializeAds.
                val provider = snapshot.child("provider").value.toString().lowercase(Locale.ROOT)
                val facebookInterstitial = snapshot.child("fb_interstitial_id").value?.toString()
                val googleInterstitial = snapshot.child("google_interstitial_id").value?.toString()

                // Each write uses its own editor; apply updates the in-memory values at once, so
                // initializeAds can read the app IDs back straight away.
                sharedPreferences.edit().putString(AdsUtils.SHOW_ADS, showAds).apply()
                sharedPreferences.edit().putString(AdsUtils.PROVIDER, provider).apply()
                sharedPreferences.edit().putString(AdsUtils.IS_APP_ID, isAppID).apply()
                sharedPreferences.edit().putString(AdsUtils.GOOGLE_APP_ID, googleAppId).apply()
                sharedPreferences.edit().putString(AdsUtils.FACEBOOK_INTERSTITIAL_ID, facebookInterstitial).apply()
                sharedPreferences.edit().putString(AdsUtils.GOOGLE_INTERSTITIAL_ID, googleInterstitial).apply()


                initializeAds(provider)
                // The same Base64 text is decoded below for country names and stored undecoded in
                // servers for aesData.
                val serversSnapshot = snapshot.child("servers").value.toString()
                val decoded = serversSnapshot.decode().split("\n")
                val configNames = ArrayList<String>()
                // Each config line carries "<...>#<country>-<...>"; collect the country part
                decoded.forEach {
                    // For a line "x#US-2", splitting on # gives "US-2" and splitting on - gives
                    // "US"; empty lines, such as one after a trailing newline, are skipped.
                    if (it.isNotEmpty()) configNames.add(it.split("#")[1].split("-")[0])
                }
                // distinct keeps first-seen order, so US, DE, US becomes "US,DE".
                countries = configNames.distinct().joinToString(",")

                servers = serversSnapshot
                // A missing app_version yields the text "null", and toInt throws on that or on any
                // non-numeric text.
                latestAppVersion = snapshot.child("app_version").value.toString().toInt()
                resumeActivity()
            }

            // Only logs the error; resumeActivity never runs, so canClick stays false and the
            // button never opens MainActivity.
            override fun onCancelled(error: DatabaseError) {
                firebaseAnalytics.logEvent("v_FirebaseDb") {
                    param("v_error_message", "onCancelled -> ${error.message}")
                }
            }
        })
        button = findViewById(R.id.buttonstart)
        button.setOnClickListener {
            if (canClick) {
                startMainActivity()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops later snapshots from calling onDataChange on a destroyed activity.
        ref.removeEventListener(configListener)
    }

    /**
     * Matches exact lowercase values; any other provider, including the text "null", starts no
     * SDK.
     */
    fun initializeAds(provider: String) {
        if (provider == "fb") {
            AudienceNetworkAds.initialize(this@SplashActivity)
        }
        if (provider == "is") {
            IronSource.init(this@SplashActivity, sharedPreferences.getString(AdsUtils.IS_APP_ID, AdsUtils.DEFAULT_IS_APP_ID))
        }
        if (provider == "google") {
            MobileAds.initialize(this@SplashActivity, sharedPreferences.getString(AdsUtils.GOOGLE_APP_ID, AdsUtils.DEFAULT_GOOGLE_APP_ID))
        }
    }

    fun resumeActivity() {
        // Package-named preferences, separate from the default ones that hold the ad settings.
        val preferences = getSharedPreferences(
            applicationContext.packageName, MODE_PRIVATE
        )
        val editor = preferences.edit()
        editor.putString("country", countries)
        editor.putInt("j_First", 1)
        editor.apply()
        // Runs on every snapshot, before the server text reaches aesData; checkServersConnections
        // later reads whatever ProfileManager holds by then.
        ProfileManager.clear()
        aesData(servers!!)
        // For example, app_version 96 hides the button and shows the dialog, while 95 or less goes
        // on to pinging.
        if (latestAppVersion > 95) {
            button.visibility = View.INVISIBLE
            try {
                val alertDialog = AlertDialog.Builder(this@SplashActivity)
                    .setTitle("New version available")
                    .setMessage("A new version of the application is available please click below to update the latest version.")
                    .setPositiveButton("Update Now!") { _, _ ->
                        val appPackageName = packageName
                        // Tries the store app's market: URI first and falls back to the web page
                        // when no activity can handle it.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$appPackageName")
                                )
                            )
                        } catch (anFe: ActivityNotFoundException) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                                )
                            )
                        }
                    }.create()
                alertDialog.show()
            } catch (ignored: Exception) {
            }
        } else {
            checkServersConnections()
            // Each snapshot schedules another call; after 9000 ms the button is enabled whether or
            // not the pings have finished.
            Handler().postDelayed({
                canClick = true
                startVpnButton()
            }, 9000)
        }
    }

    private fun startMainActivity() {
        startActivity(Intent(baseContext, MainActivity::class.java))
        // Removes the splash screen from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }


    private fun checkServersConnections() {
        val allProfiles = ProfileManager.getAllProfiles()
        allProfiles?.let {
            for (profile in it) {
                // Uses each profile's formatted name, host and remote port.
                pingServer(profile.formattedName, profile.host, profile.remotePort)
            }
        }
    }

    private fun pingServer(serverName: String, hostName: String, port: Int) {
        // Starts one thread per profile, so pings run in parallel and off the main thread; nothing
        // here waits for or reads their results.
        val tcpPing = Thread {
            Core.tcpingg(serverName, hostName, port)
        }
        tcpPing.start()
    }

    private fun startVpnButton() {
        // Clearing the transformation method shows the label with the case of the string resource
        // rather than in all caps.
        button.transformationMethod = null
        button.text = getString(R.string.start_drt)
        button.setBackgroundColor(resources.getColor(R.color.material_green_a700))
        button.setIconResource(R.drawable.ic_send)
        button.isClickable = true
    }

    fun String.decode(): String {
        // Base64.DEFAULT accepts line breaks in the input, and the decoded bytes are read as
        // UTF-8.
        return Base64.decode(this, Base64.DEFAULT).toString(Charset.forName("UTF-8"))
    }

    private fun checkInternetConnection() {
        if (!checkForInternet(this)) {
            try {
                val alertDialog = AlertDialog.Builder(this)
                    .setTitle(" Not Found Internet Connection")
                    .setMessage("Please check your internet connection. Application couldn't start without internet connection. Check your internet connection and start again TorraRa.")
                    .setPositiveButton(
                        "Close"
                    ) { _, _ ->
                        finishAffinity()
                    }.create()
                alertDialog.show()
            } catch (ignored: Exception) {
            }
        }
    }

    private fun checkForInternet(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // From API 23 only Wi-Fi or cellular transports count, so a network that has only other
        // transports, such as Ethernet, returns false; older versions rely on isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(network) ?: return false
            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                else -> false
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo ?: return false
            return networkInfo.isConnected
        }
    }

}
