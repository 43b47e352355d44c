package com.github.kr328.clash

import android.content.DialogInterface

/**
 * Dialog button listener that does nothing but close the dialog.
 */
class DismissDialogListener(val actionId: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Ids 0 and 4 leave the dialog to close by itself
        when (actionId) {
            1 -> dialog.dismiss()
            2 -> dialog.dismiss()
            3 -> dialog.dismiss()
            else -> {}
        }
    }
}
