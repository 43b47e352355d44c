/*
 * Downloads the saved last subscription URL with downloadFile when one is stored, and otherwise
 * does nothing.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.showRenewalWarning() {
    val lastUrl = withContext(Dispatchers.IO) {
        sharedPreferences.getString("last_subscription_url", "") ?: ""
    }

    if (lastUrl.isNotEmpty()) {
        downloadFile(lastUrl)
    }
}
