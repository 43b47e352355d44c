/*
 * Reads the file and hands its text to the activity's expiry-message parser; any exception from
 * reading or parsing is logged, not thrown.
 */
package com.github.kr328.clash

import android.util.Log
import java.io.File

class CheckSubscriptionExpiryAction(private val file: File, private val activity: MainActivity) {
    fun invoke() {
        try {
            val content = file.readText()
            activity.extractAndShowPackageExpiryMessageAdvanced(content)
        } catch (e: Exception) {
            Log.e("Subscription", "检查订阅到期信息失败", e)
        }
    }
}
