// Stand-in for the proxy engine (its native core and VPN service), which can't be had here. It keeps
// what the app reads from the engine, the running state, the tunnel mode and the traffic total, and
// tells the app when it starts and stops; it opens no tunnel and moves no traffic of its own.
package com.github.kr328.clash.core

import com.github.kr328.clash.BaseActivity
import com.github.kr328.clash.core.model.TunnelState
import com.github.kr328.clash.remote.Remote
import java.util.concurrent.atomic.AtomicLong

object Clash {
    @Volatile
    var running = false
        private set

    @Volatile
    var mode = TunnelState.Mode.Rule

    private val traffic = AtomicLong()

    // The service comes up anew each time the engine starts.
    fun start() {
        running = true
        Remote.broadcasts.send(BaseActivity.Event.SERVICE_RECREATED)
    }

    fun stop() {
        running = false
        Remote.broadcasts.send(BaseActivity.Event.CLASH_STOPPED)
    }

    // Counts traffic that passed the tunnel: upload and download together.
    fun addTraffic(bytes: Long) {
        traffic.addAndGet(bytes)
    }

    fun queryTunnelState(): TunnelState = TunnelState(mode)

    fun queryTrafficTotal(): Long = traffic.get()
}
