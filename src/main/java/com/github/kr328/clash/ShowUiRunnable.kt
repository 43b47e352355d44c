/*
 * Builds one piece of UI on the activity for the given actionId: a prompt after import, a floating
 * contact button, the link-entry guide dialog, or a prompt before opening a page. Dialog buttons
 * are wired to DialogActionListener and DismissDialogListener with their own ids, so following a
 * flow means matching those ids. For example, id 2 here gives a download button and a button
 * routed to DialogActionListener id 2, which calls openSubscriptionPage. Only ids 0 and 2 catch
 * and log errors while building; the others let exceptions propagate.
 */
package com.github.kr328.clash

import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Runnable whose actionId picks which UI action runs against the given activity. It touches views,
 * so it must run on the main thread.
 */
class ShowUiRunnable(val activity: MainActivity, val actionId: Int) : Runnable {
    override fun run() {
        when (actionId) {
            0 -> {
                try {
                    // Shows the "already imported" prompt. Its positive button reopens the import
                    // dialog through id 1 of DialogActionListener.
                    val dialogBuilder = AlertDialog.Builder(activity)
                    dialogBuilder.setTitle("已导入线路")
                    dialogBuilder.setMessage("已成功导入线路，现在可以直接开启 VPN。\n\n是否需要重新导入新的订阅？")
                    dialogBuilder.setPositiveButton("重新导入", DialogActionListener(activity, 1))
                    dialogBuilder.setNegativeButton("取消", DismissDialogListener(1))
                    dialogBuilder.setCancelable(true)
                    dialogBuilder.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("DialogError", "显示已导入提示对话框失败: " + e.message)
                }
            }

            1 -> {
                // Floating button that opens the customer service chat
                val button = FloatingActionButton(activity, null)
                button.setImageResource(android.R.drawable.ic_dialog_email)
                button.contentDescription = "联系客服"
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // BOTTOM or END pins the button to the lower trailing corner, and the 40 dp
                // margins go through dpToPx so the gap follows screen density.
                params.gravity = Gravity.BOTTOM or Gravity.END
                params.setMargins(0, 0, activity.dpToPx(40), activity.dpToPx(40))
                button.layoutParams = params
                button.setOnClickListener(OpenPageClickListener(activity, 0))
                // The button is laid over the activity's root content container; every run of this
                // branch adds another one, with no check for an earlier button.
                activity.findViewById<ViewGroup>(android.R.id.content).addView(button)
            }

            2 -> {
                try {
                    // This EditText is handed to DownloadInputListener, which reads its text only
                    // when the download button is pressed.
                    val input = EditText(activity)
                    input.hint = "粘贴订阅链接"
                    input.setSingleLine(true)
                    val layout = LinearLayout(activity)
                    layout.orientation = LinearLayout.VERTICAL
                    // Padding here is in raw pixels, unlike the dpToPx margins used elsewhere.
                    layout.setPadding(50, 20, 50, 20)
                    layout.addView(input)
                    val dialogBuilder = AlertDialog.Builder(activity)
                    dialogBuilder.setTitle("使用指导")
                    dialogBuilder.setMessage("1. 点【去购买页】->登录->复制订阅\n2. 返回软件，粘贴到下面，并下载\n3. 启动VPN")
                    dialogBuilder.setView(layout)
                    dialogBuilder.setPositiveButton("下载", DownloadInputListener(input, activity))
                    dialogBuilder.setNegativeButton("去购买页", DialogActionListener(activity, 2))
                    dialogBuilder.setCancelable(true)
                    dialogBuilder.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("DialogError", "显示对话框失败: " + e.message)
                }
            }

            3 -> {
                // Id 3 and the else branch build the same prompt and differ only in the ids passed
                // on: 4 and 2 here, 5 and 3 below. Any id other than 0 to 3 lands in the else
                // branch.
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle("提示")
                dialogBuilder.setMessage("请在打开的网页中点击【购买】按钮-登录后，复制线路导入即可")
                dialogBuilder.setPositiveButton("打开", DialogActionListener(activity, 4))
                dialogBuilder.setNegativeButton("取消", DismissDialogListener(2))
                dialogBuilder.show()
            }

            else -> {
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle("提示")
                dialogBuilder.setMessage("请在打开的网页中点击【购买】按钮-登录后，复制线路导入即可")
                dialogBuilder.setPositiveButton("打开", DialogActionListener(activity, 5))
                dialogBuilder.setNegativeButton("取消", DismissDialogListener(3))
                dialogBuilder.show()
            }
        }
    }
}
