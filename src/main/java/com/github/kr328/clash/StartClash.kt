/*
 * Reads the last subscription URL off the main thread and, only when one exists, shows the
 * subscription success for it, also on the IO dispatcher.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.startClash() {
    val subUrl = withContext(Dispatchers.IO) {
        lastSubscriptionUrl()
    }
    if (subUrl.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            showSubscriptionSuccess(subUrl)
        }
    }
}
