// Stand-in for the shadowsocks core library's service binding (not served by any registry): the app's
// callback joins the in-process service of Core, and traffic is the app's own uid counters.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

interface IShadowsocksService {
    val state: Int
}

class TrafficStats(val txRate: Long, val rxRate: Long, val txTotal: Long, val rxTotal: Long)

class ShadowsocksConnection(private val listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    internal var callback: Callback? = null
    private val handler = Handler(Looper.getMainLooper())
    private var timeout = 0L
    private var tx = 0L
    private var rx = 0L
    private val report = object : Runnable {
        override fun run() {
            val txTotal = sent()
            val rxTotal = received()
            if (Core.state == BaseService.State.Connected) callback?.trafficUpdated(0,
                TrafficStats((txTotal - tx) * 1000 / timeout, (rxTotal - rx) * 1000 / timeout, txTotal, rxTotal))
            tx = txTotal
            rx = rxTotal
            handler.postDelayed(this, timeout)
        }
    }

    // The app's own counters; UNSUPPORTED (-1) where the system keeps none.
    private fun sent() = android.net.TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0)
    private fun received() = android.net.TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0)

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        Core.connections += this
        callback.onServiceConnected(object : IShadowsocksService {
            override val state get() = Core.state.ordinal
        })
        setBandwidthTimeout(timeout)
    }

    fun disconnect(context: Context) {
        Core.connections -= this
        callback = null
        handler.removeCallbacks(report)
    }

    /** Reports traffic every [timeout] ms while connected; 0 stops the reports. */
    fun setBandwidthTimeout(timeout: Long) {
        this.timeout = timeout
        handler.removeCallbacks(report)
        tx = sent()
        rx = received()
        if (timeout > 0 && callback != null) handler.postDelayed(report, timeout)
    }
}
