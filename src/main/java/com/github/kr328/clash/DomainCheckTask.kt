/*
 * Probes one candidate domain with a HEAD request to its config endpoint and, if it settles first,
 * records the domain and moves on to the UI thread. Several tasks and a countdown Runnable on
 * handler share done and result, so whichever finishes first cancels the countdown and reports;
 * every later finisher does nothing.
 */
package com.github.kr328.clash

import android.os.Handler
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

class DomainCheckTask(val domain: String, val done: Ref.BooleanRef, val handler: Handler, val countdownTask: Runnable, val result: Ref.ObjectRef<String>, val activity: MainActivity) : Runnable {
    override fun run() {
        var connection: HttpURLConnection? = null
        try {
            // The current millisecond time gives each probe a distinct URL.
            val url = domain + "/api/v1/guest/comm/config?t=" + System.currentTimeMillis()
            println("检测域名: " + domain)
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.requestMethod = "HEAD"
            // Reading responseCode sends the request; an unreachable domain ends by exception
            // after the 7000 ms timeouts.
            val responseCode = connection.responseCode
            connection.disconnect()
            // Only the first finished check (or the countdown) reports a result; the lock on done
            // keeps two of them from both seeing it unset.
            synchronized(done) {
                if (!done.element) {
                    done.element = true
                    handler.removeCallbacks(countdownTask)
                    if (responseCode == 200) {
                        println("检测域名成功: " + domain)
                        result.element = domain
                    } else {
                        println("检测域名失败: " + domain)
                    }
                    activity.runOnUiThread(OpenBuyPageRunnable(activity, result, 0))
                }
            }
        } catch (e: Exception) {
            connection?.disconnect()
            // Any exception, such as a malformed domain or a timeout, still settles done and
            // cancels the countdown, but passes id 1 instead of 0.
            synchronized(done) {
                if (!done.element) {
                    done.element = true
                    handler.removeCallbacks(countdownTask)
                    activity.runOnUiThread(OpenBuyPageRunnable(activity, result, 1))
                }
            }
        }
    }
}
