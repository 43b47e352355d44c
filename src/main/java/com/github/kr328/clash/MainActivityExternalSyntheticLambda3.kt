package com.github.kr328.clash

import android.content.DialogInterface

/**
 * Dialog button listener that does nothing but close the dialog.
 */
public final /* synthetic */ class MainActivityExternalSyntheticLambda3(public val classId: Int) : DialogInterface.OnClickListener {
    public override /* synthetic */ fun onClick(dialog: DialogInterface, which: Int) {
        // Ids 0 and 4 leave the dialog to close by itself
        when (classId) {
            1 -> dialog.dismiss()
            2 -> dialog.dismiss()
            3 -> dialog.dismiss()
            else -> {}
        }
    }
}
