/*
 * Returns the stored last subscription URL, or an empty string when none is stored.
 */
package com.github.kr328.clash

// 获取上次订阅URL
suspend fun MainActivity.lastSubscriptionUrl(): String {
    return sharedPreferences.getString("last_subscription_url", "") ?: ""
}
