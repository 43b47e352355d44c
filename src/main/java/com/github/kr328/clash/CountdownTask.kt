/*
 * Ticks once a second on the Handler until the counter reaches zero. Then, unless the domain check
 * has already finished, it ends checking and opens buy.html on the detected domain.
 */
package com.github.kr328.clash

import android.os.Handler

import kotlin.jvm.internal.Ref

class CountdownTask(
    private val isDomainChecked: Ref.BooleanRef,
    private val countdown: Ref.IntRef,
    private val handler: Handler,
    private val mainActivity: MainActivity,
    private val detectedDomain: Ref.ObjectRef<String>
) : Runnable {
    // Locked on the flag, which the domain check sets from its own thread.
    override fun run(): Unit = synchronized(isDomainChecked) {
        if (isDomainChecked.element) return
        // A starting count of 3 reposts three times, so the jump comes about three seconds after
        // the first run.
        if (countdown.element > 0) {
            countdown.element--
            handler.postDelayed(this, 1000)
        } else {
            isDomainChecked.element = true
            mainActivity.isCheckingDomain = false
            val finalDomain = "${detectedDomain.element}/buy.html"
            mainActivity.jumpToUrl(finalDomain)
        }
    }
}
