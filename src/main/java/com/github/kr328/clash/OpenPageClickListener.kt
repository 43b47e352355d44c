/*
 * Serves the floating chat button (id 0, from ShowUiRunnable) and the notice label (id 1, from
 * UpdateUiRunnable) on MainActivity. The link is read from the user_data preferences at each tap,
 * so a URL stored by a later config load applies without a new listener.
 */
package com.github.kr328.clash

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

/**
 * Click listener. Id 0 opens CrispActivity; any other id opens the stored link.
 */
class OpenPageClickListener(val activity: MainActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                activity.startActivity(Intent(activity, CrispActivity::class.java))
            }

            else -> {
                // A missing or empty "mclaggUrl" falls back to the fixed shop address.
                val url = activity.sharedPreferences.getString("mclaggUrl", "") ?: ""
                if (url.length > 0) {
                    try {
                        // Uri.parse never rejects a string. A link that no app can open makes
                        // startActivity throw, and the toast below is shown instead.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        activity.startActivity(intent)
                    } catch (error: Exception) {
                        Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-shop.example"))
                        activity.startActivity(intent)
                    } catch (error: Exception) {
                        Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
