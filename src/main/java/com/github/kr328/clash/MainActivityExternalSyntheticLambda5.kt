package com.github.kr328.clash

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Dialog button listener keyed by classId. Ids 0 and 2 behave alike, as do 4, 5 and 6.
 */
public final /* synthetic */ class MainActivityExternalSyntheticLambda5(public val activity: MainActivity, public val classId: Int) : DialogInterface.OnClickListener {
    public override /* synthetic */ fun onClick(dialog: DialogInterface, which: Int) {
        when (classId) {
            0 -> activity.openSubscriptionPage()

            1 -> {
                // Showing a dialog on a finishing or destroyed activity throws, so the import
                // dialog reopens only while the activity is alive.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.runOnUiThread(MainActivityExternalSyntheticLambda0(activity, 2))
                }
            }

            2 -> activity.openSubscriptionPage()

            3 -> {
                // Runs in the activity's lifecycle scope, so it is cancelled when the activity is
                // destroyed.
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
