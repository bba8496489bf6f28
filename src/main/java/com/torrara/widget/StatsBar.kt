/*
 * A vertical bar with a status line and a traffic line, both inflated from stats_bar.
 * testConnection reads its URL from DataStore's public store under TEST_URL, falling back to
 * DEFAULT_TEST_URL. It sends one request on a new thread and posts the resulting text back to the
 * main looper, because views may only be changed there.
 */
package com.torrara.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.torrara.R
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Shows the service's state and traffic; testConnection times one request through the connection.
 */
class StatsBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val status: TextView
    private val traffic: TextView

    init {
        orientation = VERTICAL
        inflate(context, R.layout.stats_bar, this)
        status = findViewById(R.id.status)
        traffic = findViewById(R.id.traffic)
    }

    fun changeState(state: BaseService.State) {
        // Only Connected shows the connected text; every other state shows not connected.
        status.setText(if (state == BaseService.State.Connected) R.string.stats_connected else R.string.stats_not_connected)
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        // The four byte counts are turned into readable sizes and passed to the traffic string in
        // rate, rate, total, total order.
        traffic.text = context.getString(R.string.traffic, Formatter.formatFileSize(context, txRate),
            Formatter.formatFileSize(context, rxRate), Formatter.formatFileSize(context, txTotal),
            Formatter.formatFileSize(context, rxTotal))
    }

    fun testConnection() {
        status.setText(R.string.stats_testing)
        val url = DataStore.publicStore.getString(TEST_URL, DEFAULT_TEST_URL)
        thread {
            val start = SystemClock.elapsedRealtime()
            val result = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                // Reading responseCode forces the request out and the reply's status line in. The
                // code itself is never checked, so any HTTP reply counts as success.
                connection.responseCode
                connection.disconnect()
                // The elapsed milliseconds start before the connection was opened, so they include
                // connecting as well as the reply.
                context.getString(R.string.stats_test_success, SystemClock.elapsedRealtime() - start)
            } catch (e: Exception) {
                // A failure's text falls back to toString when the exception has no message.
                context.getString(R.string.stats_test_failed, e.message ?: e.toString())
            }
            Handler(Looper.getMainLooper()).post { status.text = result }
        }
    }

    companion object {
        const val TEST_URL = "connectionTestUrl"
        const val DEFAULT_TEST_URL = "http://connectivitycheck.gstatic.com/generate_204"
    }
}
