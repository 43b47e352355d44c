package com.github.kr328.clash.remote

import com.github.kr328.clash.BaseActivity
import com.github.kr328.clash.core.Clash
import java.util.concurrent.CopyOnWriteArraySet

object Remote {
    val broadcasts = Broadcasts()

    /**
     * What the engine tells the app: whether it runs, and its events for the activities shown.
     */
    class Broadcasts {
        val clashRunning: Boolean
            get() = Clash.running

        val receivers = CopyOnWriteArraySet<(BaseActivity.Event) -> Unit>()

        fun send(event: BaseActivity.Event) = receivers.forEach { it(event) }
    }
}
