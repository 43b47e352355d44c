/*
 * Prints a console line when a dialog is cancelled; nothing else happens.
 */
package com.github.kr328.clash

import android.content.DialogInterface

class LogCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        println("用户取消了对话框")
    }
}
