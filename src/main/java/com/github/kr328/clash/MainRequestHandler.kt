/*
 * Turns each MainDesign.Request into an action on MainActivity: it opens other activities, starts
 * or stops the Clash service, opens web pages, or downloads the last subscription URL. Several
 * branches read SharedPreferences keys ("dingyuedaoqi", "moon9xyzDomain", "last_subscription_url")
 * to choose a path, and some of those reads run on Dispatchers.IO. The settings request builds a
 * popup menu whose items reach the same targets as the standalone requests, so a change to one
 * path often needs the same change in the other. Requests not listed fall to the else branch and
 * do nothing.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.remote.Remote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 处理 MainActivity 中的 UI 请求（MainDesign.Request）。
 * 作为顶层函数，负责处理各种用户交互并分发到对应的行为。
 */
suspend fun handleMainRequest(activity: MainActivity, design: MainDesign, request: MainDesign.Request) {

    when (request) {
        MainDesign.Request.ToggleStatus -> {
            // The read runs on Dispatchers.IO. A missing key gives the empty default, and a null
            // result also becomes an empty string, so the dialog below appears only when the
            // stored value is exactly "1".
            val expiredFlag = withContext(Dispatchers.IO) { activity.sharedPreferences.getString("dingyuedaoqi", "") ?: "" }

            if (expiredFlag == "1") {
                // 订阅过期或需要续费
                val dialog = AlertDialog.Builder(activity).apply {
                    setTitle("已到期")
                    setMessage("检测到订阅已过期或需要续费，续费后点底部-刷新订阅")
                    // The neutral button runs this Runnable. If no app can handle the view intent,
                    // startActivity throws and a toast is shown in place of a crash.
                    val openRenewal = Runnable {
                        try {
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    "https://renewal.example".toUri()
                                )
                            )
                        } catch (e: Exception) {
                            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                        }
                    }
                    setNeutralButton("去续费") { _, _ -> openRenewal.run() }
                    // The positive button has an empty handler, so it only closes the dialog and
                    // does not start the service on this path.
                    setPositiveButton("我已续费") { _, _ -> }
                }.show()
                // getButton returns buttons only after show(), so the color is set on the dialog
                // that show() returned; the ?. skips the call if the button is absent.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(Color.RED)
            } else {
                // The toggle direction comes from the broadcast state: if Clash is running the
                // service is stopped, and in any other case startClash is called.
                if (Remote.broadcasts.clashRunning) {
                    activity.stopClashService()
                } else {
                    activity.startClash()
                }
            }
        }
        MainDesign.Request.OpenProxy -> activity.startActivity(ProxyActivity::class.intent)
        MainDesign.Request.OpenSettings -> {
           
            // The settings branch does nothing once the activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) {
                // 判断是否存在配置文件，出错时按不存在处理
                var hasConfig = false
                try {
                    // Any exception while checking the file counts as no config, which sends the
                    // user to the subscription page rather than the menu.
                    hasConfig = activity.configFile.exists()
                } catch (_: Exception) {
                    hasConfig = false
                }
                if (hasConfig) {
                    activity.runOnUiThread {
                        // This is checked again inside the posted block because the activity may
                        // finish between posting the block and running it.
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        val popup = PopupMenu(activity, design.requireView().findViewById(R.id.settings_icon)) // 锚定到设置图标
                        
                        popup.menu.add("代理设置")
                        popup.menu.add("覆写")
                        popup.menu.add("日志")
                        popup.menu.add("延迟测试")
                        popup.menu.add("自选组")
                        popup.menu.add("安卓")
                        popup.menu.add("电脑")
                        popup.menu.add("多日志")
                        
                        // Items are matched by their title strings, so each title here must equal
                        // one added above; an unmatched title returns false, which leaves the
                        // click unhandled.
                        popup.setOnMenuItemClickListener { item ->
                            when (item.title) {
                                "代理设置" -> { activity.startActivity(OverrideActivity::class.intent); true }
                                "覆写" -> { activity.startActivity(AppActivity::class.intent); true }
                                "日志" -> { activity.startActivity(LogsActivity::class.intent); true }
                                "延迟测试" -> { activity.startActivity(ProvidersActivity::class.intent); true }
                                "多日志" -> { activity.startActivity(LogcatActivity::class.intent); true }
                                "自选组" -> { activity.startActivity(ProxyActivity::class.intent); true }
                                "安卓" -> {
                                    // This behaves like the DownloadZip request: it opens the
                                    // stored domain if one is set, otherwise the built-in page,
                                    // and a failed start shows a toast.
                                    val domainUrl = activity.sharedPreferences.getString("moon9xyzDomain", "") ?: ""
                                    if (domainUrl.isNotEmpty()) {
                                        try {
                                            activity.startActivity(Intent(Intent.ACTION_VIEW, domainUrl.toUri()))
                                        } catch (_: Exception) {
                                            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                                        }
                                    } else {
                                        try {
                                            activity.startActivity(Intent(Intent.ACTION_VIEW, "https://portal.example".toUri()))
                                        } catch (_: Exception) {
                                            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                    true
                                }
                                "电脑" -> {
                                    // The listener cannot suspend, so the preference read and the
                                    // download run in lifecycleScope, and the listener returns
                                    // true right away without waiting for the download.
                                    activity.lifecycleScope.launch {
                                        val lastUrl = withContext(Dispatchers.IO) { activity.sharedPreferences.getString("last_subscription_url", "") ?: "" }
                                        if (lastUrl.isEmpty()) {
                                            Toast.makeText(activity, "上面第二个按钮，导入线路", Toast.LENGTH_SHORT).show()
                                        } else {
                                            activity.downloadFile(lastUrl)
                                        }
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                        popup.show()
                    }
                } else if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.runOnUiThread { activity.openSubscriptionPage() }
                }
            }
        }
        // OpenProfiles and OpenSubscription both open the same subscription page.
        MainDesign.Request.OpenProfiles -> activity.openSubscriptionPage()
        MainDesign.Request.OpenProviders -> activity.startActivity(ProvidersActivity::class.intent)
        MainDesign.Request.OpenAbout -> activity.startActivity(AboutActivity::class.intent)
        MainDesign.Request.OpenSubscription -> {
            activity.openSubscriptionPage()
        }
        MainDesign.Request.DownloadZip -> {
            // 打开网站域名，未设置时使用默认地址
            val domainUrl = activity.sharedPreferences.getString("moon9xyzDomain", "") ?: ""
            if (domainUrl.isNotEmpty()) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, domainUrl.toUri()))
                } catch (_: Exception) {
                    Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                }
            } else {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, "https://portal.example".toUri()))
                } catch (_: Exception) {
                    Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
                }
            }
        }
        MainDesign.Request.DownloadFromHistory -> {
            // 下载上次使用的订阅地址
            activity.lifecycleScope.launch {
                val lastUrl = withContext(Dispatchers.IO) { activity.sharedPreferences.getString("last_subscription_url", "") ?: "" }
                // An empty value means no URL has been saved yet, so the user gets a hint toast
                // instead of a download.
                if (lastUrl.isEmpty()) {
                    Toast.makeText(activity, "上面第二个按钮，导入线路", Toast.LENGTH_SHORT).show()
                } else {
                    activity.downloadFile(lastUrl)
                }
            }
        }
        // The usage guide: with a config file, the already-imported prompt (whose button reopens the guide).
        MainDesign.Request.OpenHelp -> {
            activity.runOnUiThread(ShowUiRunnable(activity, if (activity.configFile.exists()) 0 else 2))
        }
        else -> Unit
    }
}
