/*
 * Clears isCheckingDomain so that another check may start, then opens result plus /buy.html; both
 * actionId branches do the same.
 */
package com.github.kr328.clash

import kotlin.jvm.internal.Ref

class OpenBuyPageRunnable(val activity: MainActivity, val result: Ref.ObjectRef<String>, val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                activity.isCheckingDomain = false
                activity.jumpToUrl(result.element + "/buy.html")
            }

            else -> {
                activity.isCheckingDomain = false
                activity.jumpToUrl(result.element + "/buy.html")
            }
        }
    }
}
