/*
 * Passes the trimmed text of the dialog's field to downloadFile when the button is pressed; input
 * that trims to empty only shows a long toast.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast

class DownloadInputListener(val input: EditText, val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val url = input.text.toString().trim()
        if (url.length > 0) {
            activity.downloadFile(url)
        } else {
            Toast.makeText(activity, "请先输入订阅", Toast.LENGTH_LONG).show()
        }
    }
}
