/*
 * Reads the saved last subscription URL on the IO dispatcher and, when it is non-empty, passes it
 * to downloadFileToTarget, also on IO.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 读取上次订阅 URL，非空时更新订阅
suspend fun MainActivity.checkLastSubscription() {
    val lastUrl = withContext(Dispatchers.IO) {
        sharedPreferences.getString("last_subscription_url", "") ?: ""
    }
    if (lastUrl.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            downloadFileToTarget(lastUrl)
        }
    }
}
