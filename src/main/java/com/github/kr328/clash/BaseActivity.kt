/*
 * Turns lifecycle callbacks and Remote broadcasts into Event values on one unbounded channel,
 * which a subclass reads in a coroutine. Broadcast events arrive only between onCreate and
 * onDestroy, while the receiver is registered.
 */
package com.github.kr328.clash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.remote.Remote
import kotlinx.coroutines.channels.Channel

/**
 * Delivers the activity's lifecycle and the engine's broadcasts as events, in the order they happen.
 */
abstract class BaseActivity : AppCompatActivity() {
    enum class Event {
        ACTIVITY_START,
        ACTIVITY_RESUME,
        SERVICE_RECREATED,
        CLASH_STOPPED,
    }

    val events: Channel<Event> = Channel(Channel.UNLIMITED)

    /**
     * Kept in a field so that onDestroy removes the same lambda instance that onCreate added; a
     * fresh lambda would not match.
     */
    private val receiver: (Event) -> Unit = { events.trySend(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Remote.broadcasts.receivers.add(receiver)
    }

    override fun onStart() {
        super.onStart()
        events.trySend(Event.ACTIVITY_START)
    }

    override fun onResume() {
        super.onResume()
        events.trySend(Event.ACTIVITY_RESUME)
    }

    override fun onDestroy() {
        Remote.broadcasts.receivers.remove(receiver)
        super.onDestroy()
    }
}
