package com.github.kr328.clash

import java.net.URL

class AliyunCoroutineGithubFastEncryptedString(@JvmField val url: String) {
    // Downloads the text behind the url and trims it
    fun invoke(): String {
        return URL(url).readText().trim()
    }
}
