/*
 * Downloads a subscription on an IO thread and reports the outcome in toasts, saving the url as
 * last_subscription_url on success. A failed first attempt on an https url waits three seconds and
 * launches one retry; the retry runs with isRetry true, so it shows no start toast and never
 * schedules another. Any exception, including one rethrown from the download, ends in the failure
 * toast.
 */
package com.github.kr328.clash

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadFileAction(
    private val isRetry: Boolean,
    private val activity: MainActivity,
    private val url: String
) {
    suspend operator fun invoke() {
        try {
            if (!isRetry) {
                Toast.makeText(activity, "开始下载...", Toast.LENGTH_SHORT).show()
            }

            val success = withContext(Dispatchers.IO) {
                DownloadFileSuccess(activity, url).invoke()
            }

            if (success) {
                Toast.makeText(activity, "线路下载完成", Toast.LENGTH_LONG).show()
                activity.sharedPreferences
                    .edit()
                    .putString("last_subscription_url", url)
                    .apply()
            } else if (!isRetry) {
                if (url.startsWith("https://")) {
                    // Retry once over HTTPS after a short pause; plain HTTP would expose the subscription
                    Toast.makeText(activity, "HTTPS下载失败，3秒后重试...", Toast.LENGTH_SHORT).show()
                    delay(3000L)
                    // Launched rather than awaited, so this call returns while the retry runs in
                    // the activity's lifecycle scope.
                    activity.lifecycleScope.launch {
                        DownloadFileAction(true, activity, url).invoke()
                    }
                } else {
                    Toast.makeText(activity, "下载失败: 检查网络或重新获取订阅", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity, "下载失败: 检查网络或重新获取订阅", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(activity, "下载失败: 检查网络或重新获取订阅", Toast.LENGTH_SHORT).show()
        }
    }
}
