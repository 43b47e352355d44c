package com.github.kr328.clash

 class AliyunCoroutineLastUrl(private val activity: MainActivity) {
     fun invoke(): String {
         val preferences = activity.sharedPreferences
         val lastUrl = preferences.getString("last_configJson_url", "")
         return lastUrl ?: ""
    }
}
