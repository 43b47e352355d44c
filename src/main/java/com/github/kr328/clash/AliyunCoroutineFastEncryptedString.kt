package com.github.kr328.clash

import java.net.URL
import kotlin.jvm.internal.Ref

 class AliyunCoroutineFastEncryptedString(@JvmField val url: Ref.ObjectRef<*>) {
     // Downloads the text behind the url and trims it
     fun invoke(): String {
         val address = url.element as kotlin.String
         val remote = URL(address)
         val bytes = remote.readBytes()
         return kotlin.text.Charsets.UTF_8.let { charset -> String(bytes, charset).trim() }
    }
}
