package com.github.kr328.clash

import java.net.URL

 class AliyunCoroutineGithubFastEncryptedString(@JvmField val url: kotlin.String) {
     // Downloads the text behind the url and trims it
     fun invoke(): String {
         val remote = URL(url)
         val bytes = remote.readBytes()
         return kotlin.text.Charsets.UTF_8.let { charset -> String(bytes, charset).trim() }
    }
}
