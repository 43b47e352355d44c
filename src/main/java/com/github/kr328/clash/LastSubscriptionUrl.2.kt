package com.github.kr328.clash

/**
 * Both a missing key and a null result give an empty string.
 */
fun MainActivity.lastSubscriptionUrl(): String = sharedPreferences.getString("last_subscription_url", "") ?: ""
