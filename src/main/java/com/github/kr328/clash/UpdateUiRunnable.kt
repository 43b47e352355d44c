/*
 * Performs one follow-up step, chosen by actionId and fed by value: a download-success dialog, a
 * red clickable notice label, a toast, storing a token and sending two authorised requests, saving
 * the last subscription URL, or a toast with an expiry date. The secondary constructor accepts the
 * same arguments with value first. State lives in SharedPreferences: app_cache holds the label's y
 * position, moon_prefs holds auth_token, and the activity's sharedPreferences supplies moon9Domain
 * and stores last_subscription_url. Most branches create views, so it belongs on the main thread.
 */
package com.github.kr328.clash

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Request

/**
 * Runnable keyed by actionId. value holds a message, a token, a URL or expiry seconds, depending on
 * the id.
 */
class UpdateUiRunnable(val activity: MainActivity, val value: String, val actionId: Int) : Runnable {

    constructor(value: String, activity: MainActivity, actionId: Int) : this(activity, value, actionId)

    override fun run() {
        when (actionId) {
            0 -> {
                val dialogBuilder = AlertDialog.Builder(activity)
                dialogBuilder.setTitle("订阅已成功下载，请去启动VPN")
                dialogBuilder.setMessage(value)
                dialogBuilder.setNeutralButton("确定（只需成功导入一次）", DismissDialogListener(0))
                dialogBuilder.show()
            }

            1 -> {
                // A stored y of -1 (the default when unset) or 0 makes the position get computed
                // below; any positive value is reused as the top margin.
                val cachedY = activity.getSharedPreferences("app_cache", Context.MODE_PRIVATE).getInt("clash_y_position", -1)
                val label = TextView(activity)
                label.text = "📢 " + value
                label.setTextColor(Color.RED)
                label.setBackgroundColor(Color.TRANSPARENT)
                label.gravity = Gravity.CENTER_VERTICAL
                label.textSize = 16.0f
                label.setPadding(activity.dpToPx(12), activity.dpToPx(6), activity.dpToPx(16), activity.dpToPx(6))
                label.isClickable = true
                label.isFocusable = true
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                params.gravity = Gravity.TOP or Gravity.END
                if (cachedY > 0) {
                    println("使用缓存的坐标")
                    params.setMargins(0, cachedY, activity.dpToPx(16), 0)
                } else {
                    // Place the label at the matching view, or below the status bar and toolbar
                    val anchor = MainActivity.findViewWithText(activity.findViewById<ViewGroup>(android.R.id.content))
                    val y: Int
                    if (anchor != null) {
                        val location = IntArray(2)
                        // getLocationOnScreen fills x then y, so location[1] is the view's top
                        // edge in screen pixels, which is used directly as the top margin.
                        anchor.getLocationOnScreen(location)
                        y = location[1]
                    } else {
                        val identifier = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
                        // For example, a 72 px status bar plus 96 px from dpToPx(48) gives y =
                        // 168; if the dimen is missing, only the dpToPx part counts.
                        y = (if (identifier > 0) activity.resources.getDimensionPixelSize(identifier) else 0) + activity.dpToPx(48)
                    }
                    val editor = activity.getSharedPreferences("app_cache", Context.MODE_PRIVATE).edit()
                    // The computed y is cached for later runs, though a y of 0 is stored but never
                    // reused, since only values above 0 pass the check.
                    editor.putInt("clash_y_position", y)
                    editor.apply()
                    params.setMargins(0, y, activity.dpToPx(16), 0)
                }
                label.layoutParams = params
                label.setOnClickListener(OpenPageClickListener(activity, 1))
                activity.findViewById<ViewGroup>(android.R.id.content).addView(label)
            }

            2 -> {
                Toast.makeText(activity, value, Toast.LENGTH_LONG).show()
            }

            3 -> {
                if (value.length > 0) {
                    // apply updates the in-memory preferences at once, so the reads just below
                    // already see the new token.
                    val editor = activity.getSharedPreferences("moon_prefs", Context.MODE_PRIVATE).edit()
                    editor.putString("auth_token", value)
                    editor.apply()

                    val domain = activity.sharedPreferences.getString("moon9Domain", "") ?: ""
                    val token = activity.getSharedPreferences("moon_prefs", Context.MODE_PRIVATE).getString("auth_token", "") ?: ""
                    val subscribeRequest = Request.Builder()
                        .url(domain + "/api/v1/user/getSubscribe")
                        .method("GET", null)
                        .addHeader("Authorization", token)
                        .build()
                    // Both requests are enqueued asynchronously and may finish in either order;
                    // MainUserInfoCallback gets id 2 for the subscription reply and 0 for the user
                    // info.
                    client.newCall(subscribeRequest).enqueue(MainUserInfoCallback(activity, 2))

                    val infoToken = activity.getSharedPreferences("moon_prefs", Context.MODE_PRIVATE).getString("auth_token", "") ?: ""
                    val infoDomain = activity.sharedPreferences.getString("moon9Domain", "") ?: ""
                    val infoRequest = Request.Builder()
                        .url(infoDomain + "/api/v1/user/info")
                        .method("GET", null)
                        .addHeader("Authorization", infoToken)
                        .build()
                    client.newCall(infoRequest).enqueue(MainUserInfoCallback(activity, 0))
                }
            }

            4 -> {
                if (value.length > 0) {
                    // Empty values are skipped, so a stored URL is never overwritten with an empty
                    // one.
                    activity.sharedPreferences.edit().putString("last_subscription_url", value).apply()
                }
            }

            else -> {
                if (value.length > 0) {
                    // Value is the expiry time in seconds
                    val seconds = value.toLongOrNull() ?: 0L
                    // Seconds are multiplied by 1000 because Date takes milliseconds, e.g. 1500
                    // becomes 1500000; an unparsable value, 0 or a negative value shows the
                    // current date instead.
                    val date = if (seconds > 0L) Date(seconds * 1000) else Date()
                    val formatted = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
                    val text = SpannableStringBuilder()
                    text.append("到期时间：" + formatted, ForegroundColorSpan(Color.RED), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
