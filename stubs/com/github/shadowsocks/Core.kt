// Stand-in for the shadowsocks core library's Core (not served by any registry): only the members
// this app calls. Its VPN service runs in process and its tunnel is a plain stand-in: starting opens
// a TCP connection to the current profile's server and reports Connected, or Stopped with the error.
package com.github.shadowsocks

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

object Core {
    val analytics: FirebaseAnalytics by lazy { Firebase.analytics }
    internal var state = BaseService.State.Idle
    internal val connections = mutableSetOf<ShadowsocksConnection>()
    private val handler = Handler(Looper.getMainLooper())
    private var run = 0

    /** Makes the profile current; a running service takes it at its next start or reload. */
    fun switchProfile(id: Long, canStop: Boolean) {
        DataStore.profileId = id
    }

    fun startService() {
        val current = ++run
        val profile = ProfileManager.getProfile(DataStore.profileId)
        changeState(BaseService.State.Connecting, profile?.formattedName)
        thread {
            val error = try {
                Socket().use { it.connect(InetSocketAddress(profile!!.host, profile.remotePort), 5000) }
                null
            } catch (e: Exception) {
                if (profile == null) "No profile" else e.message ?: e.toString()
            }
            handler.post {
                if (current == run) changeState(if (error == null) BaseService.State.Connected else BaseService.State.Stopped,
                    profile?.formattedName, error)
            }
        }
    }

    fun stopService() {
        if (!state.canStop) return
        run++
        changeState(BaseService.State.Stopping)
        changeState(BaseService.State.Stopped)
    }

    fun reloadService() {
        if (!state.canStop) return
        stopService()
        startService()
    }

    /** Times a TCP connection to the server and logs it. */
    fun tcpingg(name: String, host: String, port: Int) {
        val start = SystemClock.elapsedRealtime()
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
            Log.i("tcping", "$name: ${SystemClock.elapsedRealtime() - start} ms")
        } catch (e: Exception) {
            Log.i("tcping", "$name: $e")
        }
    }

    private fun changeState(state: BaseService.State, profileName: String? = null, msg: String? = null) {
        this.state = state
        for (connection in connections.toList()) connection.callback?.stateChanged(state, profileName, msg)
    }
}
