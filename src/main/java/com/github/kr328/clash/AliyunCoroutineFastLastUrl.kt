/*
 * Reads the last_configJson_url preference, falling back to an empty string.
 */
package com.github.kr328.clash

class AliyunCoroutineFastLastUrl(private val activity: MainActivity) {
    fun invoke(): String {
        return activity.sharedPreferences.getString("last_configJson_url", "") ?: ""
    }
}
