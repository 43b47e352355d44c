/*
 * Runs one activity action when a dialog button is clicked, chosen by the actionId fixed at
 * construction and not by which button was pressed. Any id above 6 falls through to
 * openSubscriptionPage.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Dialog button listener keyed by actionId. Ids 0 and 2 behave alike, as do 4, 5 and 6.
 */
class DialogActionListener(val activity: MainActivity, val actionId: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (actionId) {
            0 -> activity.openSubscriptionPage()

            1 -> {
                // Nothing is posted once the activity is finishing or destroyed, so no new dialog
                // is built for a window that is going away.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.runOnUiThread(ShowUiRunnable(activity, 2))
                }
            }

            2 -> activity.openSubscriptionPage()

            3 -> {
                // renewSubscription runs in a coroutine on the activity's lifecycleScope, so the
                // work is cancelled if the activity is destroyed first.
                activity.lifecycleScope.launch {
                    activity.renewSubscription()
                }
            }

            4 -> activity.openSubscriptionPageInternal()

            5 -> activity.openSubscriptionPageInternal()

            6 -> activity.openSubscriptionPageInternal()

            else -> activity.openSubscriptionPage()
        }
    }
}
