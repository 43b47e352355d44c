/*
 * Reads the saved subscription URL on Dispatchers.IO; a missing or null value yields an empty
 * string.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun readLastUrl(activity: MainActivity): String {
    return withContext(Dispatchers.IO) { activity.sharedPreferences.getString("last_subscription_url", "") ?: "" }
}
