package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import kotlinx.coroutines.channels.Channel

/**
 * A screen's views. What the user asks for arrives in requests, for the activity to handle.
 */
abstract class Design<R>(val context: Context) {
    abstract val root: View

    val requests: Channel<R> = Channel(Channel.UNLIMITED)

    fun requireView(): View = root
}
