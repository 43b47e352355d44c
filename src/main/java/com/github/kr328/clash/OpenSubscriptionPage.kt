/*
 * Opens the subscription page once the "moon9Domain" preference holds a value. If a value is
 * already cached, the page opens at once. Otherwise a non-cancelable loading dialog is shown while
 * both aliyun fetches run in the given scope, with a wait of at most ten seconds. The preference
 * is then read again, and the page opens only if that value is non-empty. An empty value, a
 * timeout or a failure each ends with its own toast instead.
 */
package com.github.kr328.clash

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

// 打开订阅页面（等待 aliyun 获取完成，最多 10 秒超时）
suspend fun MainActivity.openSubscriptionPage(scope: CoroutineScope) {
    val moon9Domain = withContext(Dispatchers.IO) {
        sharedPreferences.getString("moon9Domain", "") ?: ""
    }

    // 如果已有缓存，直接打开订阅页面
    if (moon9Domain.isNotEmpty()) {
        openSubscriptionPageInternal()
        return
    }

    // 没有缓存，重新请求 aliyun（最多 10 秒）
    val loadingDialog = androidx.appcompat.app.AlertDialog.Builder(this)
        .setMessage("正在加载配置，请稍候...")
        .setCancelable(false)
        .show()

    try {
        // On timeout only this wait is abandoned: the launched job's parent is scope, not this
        // block, so the job may keep running.
        withTimeout(10_000) {
            scope.launch {
                try {
                    // If the first fetch throws, the second one is skipped and the error is only
                    // logged, so join still returns normally.
                    aliyunCoroutinegithubFast()
                    aliyunCoroutineFast()
                } catch (e: Exception) {
                    Log.e("MainActivity", "加载配置失败", e)
                }
            }.join()
        }

        val domain = withContext(Dispatchers.IO) {
            sharedPreferences.getString("moon9Domain", "") ?: ""
        }

        loadingDialog.dismiss()

        if (domain.isEmpty()) {
            runOnUiThread {
                Toast.makeText(this@openSubscriptionPage, getString(R.string.config_retry_later), Toast.LENGTH_SHORT).show()
            }
            return@openSubscriptionPage
        }

    } catch (e: TimeoutCancellationException) {
        runOnUiThread {
            loadingDialog.dismiss()
            Toast.makeText(this@openSubscriptionPage, getString(R.string.config_load_timeout), Toast.LENGTH_LONG).show()
        }
        return
    } catch (e: Exception) {
        loadingDialog.dismiss()
        runOnUiThread {
            Toast.makeText(this@openSubscriptionPage, getString(R.string.config_load_failed), Toast.LENGTH_LONG).show()
        }
        return
    }

    openSubscriptionPageInternal()
}
