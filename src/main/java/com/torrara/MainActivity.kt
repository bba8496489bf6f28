/*
 * Drives the main screen of a VPN client built on the shadowsocks service. It binds to the service
 * through ShadowsocksConnection, and the stateChanged, onServiceConnected and
 * onServiceDisconnected callbacks all lead into changeState, which maps each service state onto
 * the connect-button animation, the change-server button colour and the status text. Each user
 * action (the connect button, the change-server button and picking a country) opens a loading
 * dialog and waits for an interstitial ad from AdsManager. Only then does it switch profile
 * through Core and start, stop or reload the service. These waits are chained as delayed posts on
 * one main-thread Handler and share the adsTryCount counter. The chosen country decides which
 * profiles are eligible, matched by substring against each profile's formatted name.
 */
package com.torrara

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.StrictMode
import android.view.View
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.preference.PreferenceDataStore

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.torrara.constants.ConnectionState
import com.torrara.constants.ProxyState
import com.torrara.widget.ListHolderListener
import com.torrara.widget.LoadingDialog
import com.torrara.widget.StatsBar
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.StartService
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.hbb20.CountryCodePicker

class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback,
        OnPreferenceDataStoreChangeListener, CountryCodePicker.OnCountryChangeListener {

    /**
     * Set just before the activity changes the picker in code, so that the onCountrySelected call
     * this triggers returns early instead of starting a reconnect.
     */
    private var changeCountryFromBtnConnect = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var ccp: CountryCodePicker? = null
    /**
     * Stays 0 until onCountrySelectedProcess sets it to 1. While it is 0, connecting takes any
     * profile; once it is 1, only profiles whose name contains ulke are used.
     */
    private var ulkesec = 0
    /**
     * The root layout that every snackbar is anchored to; it is readable from outside but only
     * assigned here.
     */
    lateinit var snackbar            : RelativeLayout
        private set
    private lateinit var stats               : StatsBar
    private lateinit var btnConnect          : LottieAnimationView
    /**
     * Tracks the last mapped service state and gates the change-server button, while proxyState
     * below only has two values and drives the connect button's animation and action.
     */
    private var connectionState              = ConnectionState.STOP
    private lateinit var now_connect_server_text : TextView
    private lateinit var btnRateUs           : MaterialButton
    private lateinit var change_server       : MaterialButton
    /**
     * Counts the 3-second retries of whichever ad-wait loop is running; all three loops share it.
     */
    private var adsTryCount                  = 0
    private lateinit var adsManager          : AdsManager
    private lateinit var loadingDialog       : LoadingDialog
    private var proxyState: ProxyState       = ProxyState.STOPPED
    /**
     * The substring that profile names must contain once ulkesec is 1. It starts as "us" and is
     * replaced by the picker's code, for example "DE".
     */
    private var ulke: String                 = "us"
    private var countryCode: String?         = null

    /**
     * Maps the simplified connection state onto the UI. IDLE and STOP render the same way; only
     * CONNECTED reads the active profile.
     */
    private fun changeUIWhenChangeConnectStatus(state: ConnectionState) {
        when (state) {
            ConnectionState.IDLE -> {
                connectionState = ConnectionState.IDLE
                proxyState = ProxyState.STOPPED
                changeUIBtnConnect(proxyState)
                change_server.setBackgroundColor(resources.getColor(R.color.material_blue_grey_300))
                change_server.visibility = View.VISIBLE
                now_connect_server_text.text         = "Status"
            }
            // proxyState is left as it was, so the button keeps its last animation while
            // connecting.
            ConnectionState.CONNECTING -> {
                connectionState = ConnectionState.CONNECTING
                now_connect_server_text.text         = "Status"
            }
            ConnectionState.CONNECTED -> {
                connectionState  = ConnectionState.CONNECTED
                proxyState       = ProxyState.CONNECTED
                val profile      = ProfileManager.getProfile(DataStore.profileId)
                if (profile != null) {
                    now_connect_server_text.text         = "Status (" + profile.formattedName + ")"
                    // The profile name with hyphens removed must begin with a two-letter country
                    // code. For example "US-East" becomes "USEast" and then "us", which is
                    // selected in the picker.
                    val newCountryName = profile.formattedName.replace("-", "")
                    firebaseAnalytics.logEvent("v_Connectedtwo") {
                        param("v_server_ip", profile.host)
                        param("v_profile_name", newCountryName)
                    }
                    val newCountryCode = newCountryName.subSequence(0, 2).toString().lowercase()
                    changeCountryFromBtnConnect = true
                    ccp!!.setCountryForNameCode(newCountryCode)
                }
                changeUIBtnConnect(proxyState)
                change_server.visibility = View.VISIBLE
                change_server.setBackgroundColor(resources.getColor(R.color.material_green_a700))
            }
            ConnectionState.STOP -> {
                connectionState = ConnectionState.STOP
                proxyState = ProxyState.STOPPED
                changeUIBtnConnect(proxyState)
                change_server.setBackgroundColor(resources.getColor(R.color.material_blue_grey_300))
                change_server.visibility = View.VISIBLE
                now_connect_server_text.text         = "Status"
            }
            else -> {}
        }
    }

    /**
     * Traffic reports for any profile id other than 0 are ignored; only id 0 reaches the stats
     * bar.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        if (profileId == 0L) this.stats.updateTraffic(
            stats.txRate,
            stats.rxRate,
            stats.txTotal,
            stats.rxTotal
        )
    }

    /**
     * The last raw service state. toggle and the profile switches read it through canStop to
     * decide whether the service is currently running.
     */
    private var state = BaseService.State.Idle
    fun getState() = state

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = changeState(state, msg, true)

    /**
     * Central handler for every service state change. It updates the stats bar, re-renders the UI
     * and stores the state, and shows a snackbar when the service passes an error message.
     */
    private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
        stats.changeState(state)
        btnConnect           = findViewById(R.id.img_connect)
        change_server        = findViewById(R.id.change_server)
        // This lookup is the only place now_connect_server_text is assigned. The call in onCreate
        // reaches it before the text is used, so dropping it would make the first access throw
        // UninitializedPropertyAccessException.
        now_connect_server_text = findViewById(R.id.now_connect_server_text)
        // States are matched by enum name; any state not listed here leaves the UI unchanged but
        // is still stored below.
        when (state.toString()) {
            BaseService.State.Stopped.name -> changeUIWhenChangeConnectStatus(ConnectionState.STOP)
            BaseService.State.Idle.name -> changeUIWhenChangeConnectStatus(ConnectionState.IDLE)
            BaseService.State.Connecting.name -> changeUIWhenChangeConnectStatus(ConnectionState.CONNECTING)
            BaseService.State.Connected.name -> changeUIWhenChangeConnectStatus(ConnectionState.CONNECTED)
        }
        if (msg != null) makeSnackBarMessage(getString(R.string.vpn_error, msg))
        this.state = state
        Companion.stateListener?.invoke(state)
    }

    private val connection = ShadowsocksConnection(true)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Stops the service if it is running; otherwise it launches the StartService contract, which
     * handles the VPN permission and the start.
     */
    private fun toggle() = if (state.canStop) Core.stopService() else connect.launch(null)

    /**
     * The service reports its state as an index into BaseService.State.values(). If the remote
     * call fails, the screen falls back to Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    })

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)
    /**
     * Rebinds from scratch when the service process dies, so callbacks resume against the new
     * binder.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * A true result from the contract is treated as the permission being refused and only produces
     * a snackbar.
     */
    private val connect = registerForActivityResult(StartService()) { if (it) {
        makeSnackBarMessage(getString(R.string.vpn_permission_denied))
    }}



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lifts all StrictMode thread checks, so disk or network work on the main thread does not
        // trigger StrictMode penalties.
        val tp = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(tp)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        adsManager = AdsManager(this, this)
        setContentView(R.layout.main)

        btnRateUs            = findViewById(R.id.oyver)
        snackbar             = findViewById(R.id.main_layout_start_point)
        stats                = findViewById(R.id.stats)
        ccp                  = findViewById(R.id.country_code_picker)
        change_server        = findViewById(R.id.change_server)
        btnConnect           = findViewById(R.id.img_connect)
        loadingDialog        = LoadingDialog(this)
        Firebase.messaging.isAutoInitEnabled = true
        firebaseAnalytics = Firebase.analytics

        clickBtnRateUs()
        ViewCompat.setOnApplyWindowInsetsListener(snackbar, ListHolderListener)
        // A connection test is only run while the service reports Connected; taps in any other
        // state do nothing.
        stats.setOnClickListener {
            if (state == BaseService.State.Connected) stats.testConnection()
        }

        //------SAVED COUNTRY LIST----------------------------//

        getActiveCountries()
        ccp!!.setOnCountryChangeListener(this)

        //----CHANGE SERVER--------------------------------//

        clickBtnChangeServer()
        clickBtnConnect()

        // Renders the initial idle UI, and also assigns the status text view, before the service
        // binding reports its real state.
        changeState(BaseService.State.Idle)
        // Binding here means the real service state arrives through onServiceConnected and
        // replaces the Idle set above.
        connection.connect(this, this)
        DataStore.publicStore.registerChangeListener(this)
    }

    private fun clickBtnRateUs() {
        btnRateUs.setOnClickListener { this.rateApp() }
    }

    /**
     * Tries the store app first. If no activity handles the market scheme, it opens the same
     * listing in a browser instead.
     */
    fun rateApp() {
        try {
            val rateIntent = rateIntentForUrl("market://details")
            startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) {
            val rateIntent = rateIntentForUrl("https://play.google.com/store/apps/details")
            startActivity(rateIntent)
        }
    }

    private fun rateIntentForUrl(url: String): Intent {
        // Builds the base URL followed by "?id=" and the app's package name, so both the market
        // and web forms point at this app's listing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, packageName)))
        // These flags open the store in a separate task and document and keep it out of this app's
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        return intent
    }

    /**
     * The timeline while connected: at 0 s the service is stopped; at 1 s the ad is loaded again;
     * at 2 s the ad wait starts, and once it ends it reconnects through clickBtnConnectProcess; at
     * 5 s a new profile is picked and the service reloaded. The last two steps run independently
     * of each other.
     */
    private fun clickBtnChangeServer() {
        change_server.setOnClickListener {
            if (connectionState == ConnectionState.CONNECTED) {
                toggle()
                adsManager.loadInterstitialAd()
                loadingDialog.startLoadingAlertDialog(getString(R.string.please_wait_connecting))
                handler.postDelayed({
                    adsManager.loadInterstitialAd()
                }, 1000)
                handler.postDelayed({
                    showInterstitialAdWhenDisconnectProxy()
                }, 2000) //the delay will happen after 2.0 seconds
                handler.postDelayed({
                    clickBtnChangeServerProcess()
                }, 5000) //the delay will happen after 5.0 seconds
            } else {
                makeSnackBarMessage( "Please connect any server firstly to change specific country server.")
            }
        }

    }

    /**
     * Takes profiles in random order. With a country chosen, it picks the first whose name
     * contains ulke, ignoring case; otherwise it takes the first profile. If no profile matches,
     * nothing is switched or reloaded.
     */
    private fun clickBtnChangeServerProcess() {
        val profiles                     = ProfileManager.getAllProfiles()
        if (profiles != null) {
            val profilesAll              = profiles.shuffled()

            for (profile in profilesAll) {
                if (ulkesec == 1) {
                    if (profile.formattedName.contains(ulke, true)) {
                        if (profile.id != DataStore.profileId) {
                            Core.switchProfile(
                                profile.id,
                                state.canStop
                            )
                        }
                        Core.reloadService()
                        break
                    }
                } else {
                    if (profile.id != DataStore.profileId) {
                        Core.switchProfile(
                            profile.id,
                            state.canStop
                        )
                    }
                    Core.switchProfile(
                        profile.id,
                        state.canStop
                    )
                    Core.reloadService()
                    break
                }
            }
        }
    }

    /**
     * When stopped, the ad is shown first and the connection starts once the ad wait ends. When
     * running, the service is stopped at once and the ad follows.
     */
    private fun clickBtnConnect() {
        btnConnect.setOnClickListener {
            Core.analytics.logEvent("v_ClickImgConnect", Bundle())
            if (proxyState == ProxyState.STOPPED) {
                adsManager.loadInterstitialAd()
                loadingDialog.startLoadingAlertDialog(getString(R.string.please_wait_connecting))
                showInterstitialAdWhenDisconnectProxy()
            } else {
                loadingDialog.startLoadingAlertDialog(getString(R.string.please_wait_disconnecting))
                clickBtnConnectProcess()
                handler.postDelayed({
                    adsManager.loadInterstitialAd()
                }, 1000)
                showInterstitialAdWhenConnectProxy()
            }
        }
    }

    /**
     * A profile is only switched while the service is not running, which keeps the active
     * connection's profile untouched on disconnect. For example, with ulke "de", a profile named
     * "DE-Frankfurt" qualifies. The toggle at the end starts or stops the service either way.
     */
    private fun clickBtnConnectProcess() {
        val profiles                     = ProfileManager.getAllProfiles()
        if (!state.canStop && profiles != null) {
            val profilesAll              = profiles.shuffled()
            if (ulkesec != 0) {
                for (profile in profilesAll) {
                    if (profile.formattedName.contains(ulke, true)) {
                        if (profile.id != DataStore.profileId)
                            Core.switchProfile(
                                profile.id,
                                state.canStop
                            )

                        break

                    }
                }
            } else {
                for (profile in profilesAll) {
                    Core.switchProfile(
                        profile.id,
                        state.canStop
                    )
                    break
                }
            }
        }
        toggle()
    }

    /**
     * Polls for a loaded ad every 3 seconds, posting at most 10 retries (about 30 seconds, 11
     * checks in total). If the ad shows, it connects and closes the dialog 5 seconds later; if it
     * gives up, it connects at once.
     */
    private fun showInterstitialAdWhenDisconnectProxy() {
        if (adsManager.getLoadStatus()) {
            adsManager.showInterstitialAd()
            // adsTryCount is shared by all three ad-wait loops; each one leaves it at 0 when it ends.
            adsTryCount = 0
            handler.postDelayed({
                clickBtnConnectProcess()
                loadingDialog.dismissDialog()
            }, 5000)
            adsTryCount = 0
        } else {
            if (adsTryCount < 10) {
                handler.postDelayed({
                    showInterstitialAdWhenDisconnectProxy()
                }, 3000) //the delay will happen after 3 seconds
                adsTryCount += 1
            } else {
                clickBtnConnectProcess()
                adsTryCount = 0
                loadingDialog.dismissDialog()
            }
        }
    }


    /**
     * Uses the same polling as the other ad loops, but only closes the dialog. The disconnect has
     * already been done by the caller.
     */
    private fun showInterstitialAdWhenConnectProxy() {
        if (adsManager.getLoadStatus()) {
            adsManager.showInterstitialAd()
            adsTryCount = 0
            handler.postDelayed({
                loadingDialog.dismissDialog()
            }, 5000)
            adsTryCount = 0
        } else {
            if (adsTryCount < 10) {
                handler.postDelayed({
                    showInterstitialAdWhenConnectProxy()
                }, 3000) //the delay will happen after 3 seconds
                adsTryCount += 1
            } else {
                adsTryCount = 0
                loadingDialog.dismissDialog()
            }
        }

    }

    /**
     * Ignores the picker change that CONNECTED makes in code. Otherwise it starts the ad wait
     * straight away if stopped, or, if running, stops the service and starts the wait after 2
     * seconds, with the ad loaded again at 1 second.
     */
    override fun onCountrySelected() {
        if (changeCountryFromBtnConnect) {
            changeCountryFromBtnConnect = false
            return
        }
        if (proxyState == ProxyState.STOPPED) {
            adsManager.loadInterstitialAd()
            loadingDialog.startLoadingAlertDialog(getString(R.string.please_wait_connecting))
            showInterstitialAdSelectedCountry()
        } else {
            toggle()
            loadingDialog.startLoadingAlertDialog(getString(R.string.please_wait_connecting))
            handler.postDelayed({
                adsManager.loadInterstitialAd()
            }, 1000)

            handler.postDelayed({
                showInterstitialAdSelectedCountry()
            }, 2000)
        }


    }
    /**
     * Same 3-second, 10-retry polling as the other ad loops. Either way it ends by closing the
     * dialog and applying the selected country.
     */
    private fun showInterstitialAdSelectedCountry() {
        if (adsManager.getLoadStatus()) {
            adsManager.showInterstitialAd()
            adsTryCount = 0
            handler.postDelayed({
                loadingDialog.dismissDialog()
                onCountrySelectedProcess()
            }, 5000)
            adsTryCount = 0
        } else {
            if (adsTryCount < 10) {
                handler.postDelayed({
                    showInterstitialAdSelectedCountry()
                }, 3000) //the delay will happen after 3 seconds
                adsTryCount += 1
            } else {
                loadingDialog.dismissDialog()
                onCountrySelectedProcess()
                adsTryCount = 0
            }
        }
    }

    /**
     * Stores the picker's code as the country filter for this and every later connect, then
     * switches to a random matching profile. A running service is reloaded on the new profile; a
     * stopped one is started.
     */
    private fun onCountrySelectedProcess() {
        countryCode = ccp!!.selectedCountryNameCode
        ulkesec = 1
        ulke = countryCode.toString()

        val profiles                     = ProfileManager.getAllProfiles()
        if (profiles != null) {
            val profilesAll              = profiles.shuffled()

            for (profile in profilesAll) {
                if (profile.formattedName.contains(ulke, true)) {
                    if (profile.id != DataStore.profileId)
                        Core.switchProfile(
                            profile.id,
                            state.canStop
                        )
                    break
                }
            }

            if (state.canStop) {
                Core.reloadService()
                return
            } else {
                toggle()
            }
        }
    }

    /**
     * A change of service mode needs a fresh binding, so the connection is dropped and
     * re-established. Other keys are ignored.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Asks for traffic updates every 500 ms while the activity is visible. onStop sets the
        // timeout back to 0 when it is not.
        connection.setBandwidthTimeout(500)
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        // Clears every pending delayed post, so no ad-wait or connect step runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null)
    }

    private fun getActiveCountries() {
        // The list stored under "country" in preferences named after the package becomes the
        // picker's master country list.
        val prefs                        = getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE)
        val codes                        = prefs.getString("country", "")
        ccp!!.setCustomMasterCountries(codes)
    }

    /**
     * Both known states load their own Lottie file and loop it back and forth forever. Any other
     * value leaves the current animation playing.
     */
    private fun changeUIBtnConnect(status: ProxyState) {
        when(status) {
            ProxyState.CONNECTED -> {
                btnConnect.setAnimation(R.raw.vpn_connected)
                btnConnect.repeatMode = LottieDrawable.REVERSE
                btnConnect.repeatCount = LottieDrawable.INFINITE
                btnConnect.playAnimation()
            }
            ProxyState.STOPPED -> {
                btnConnect.setAnimation(R.raw.vpn_closed)
                btnConnect.repeatMode = LottieDrawable.REVERSE
                btnConnect.repeatCount = LottieDrawable.INFINITE
                btnConnect.playAnimation()
            }
            else -> {}
        }
    }

    fun makeSnackBarMessage(title: CharSequence) {
        val snack = Snackbar.make(snackbar, title, Snackbar.LENGTH_LONG)
        snack.show()
    }

    companion object {
        /**
         * Private to this class and notified by changeState after each stored state change, if it
         * has been set.
         */
        private var stateListener: ((BaseService.State) -> Unit)? = null
    }
}
