package com.github.kr328.clash

import java.net.URL
import kotlin.jvm.internal.Ref

class AliyunCoroutineEncryptedString(@JvmField val url: Ref.ObjectRef<*>) {
    // Downloads the text behind the url and trims it
    fun invoke(): String {
        return URL(url.element as String).readText().trim()
    }
}
