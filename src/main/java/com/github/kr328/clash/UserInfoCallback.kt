/*
 * Continues the login flows as OkHttp callbacks, which run off the main thread and post their UI
 * work through runOnUiThread. UserInfoCallback chains two requests for AboutActivity. Type 1
 * handles the getSubscribe reply, saves data.subscribe_url into user_data and then enqueues the
 * user info request as type 0. Type 0 reads data.expired_at as seconds and either shows an expired
 * dialog that leads to openSubscriptionPage, or toasts the days left and closes the activity.
 * MainUserInfoCallback, for MainActivity, dispatches on its type and passes the string it pulls
 * out to UpdateUiRunnable with a numeric code.
 */
package com.github.kr328.clash

import android.app.AlertDialog
import android.content.Context
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * Type 1 must come first, because only its success path enqueues type 0. So type 0 always runs
 * after the subscribe URL has been saved.
 */
class UserInfoCallback(
    private val activity: AboutActivity,
    private val type: Int
) : Callback {
    /**
     * A failed type 0 user info request is silent. Any other type shows a toast saying the fetch
     * failed.
     */
    override fun onFailure(call: Call, e: IOException) {
        // 只处理获取订阅链接的失败回调，不处理用户信息
        if (type != 0) {
            activity.runOnUiThread {
                activity.showToast("获取订阅链接失败")
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        when (type) {
            0 -> {
                // 用户信息响应，只做时间比较
                if (response.isSuccessful) {
                    // A reply with a non-2xx status is ignored completely. string() consumes the
                    // body, so it is read only once here.
                    val json = response.body?.string() ?: ""
                    try {
                        val jsonObject = JSONObject(json)
                        val data = jsonObject.optJSONObject("data")
                        val expiredAt = data?.optString("expired_at", "") ?: ""
                        if (expiredAt.isNotEmpty()) {
                            // 格式化显示时间
                            try {
                                val expiredTime = expiredAt.toLong() * 1000
                                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                sdf.format(Date(expiredTime))
                            } catch (e: Exception) {
                            }
                            // 计算剩余天数或过期状态
                            val status = try {
                                // For example, an expired_at of "1700000000" becomes 1700000000000
                                // ms. A non-numeric value throws inside this try and produces the
                                // fallback status text.
                                val expiredTime = expiredAt.toLong() * 1000
                                val currentTime = System.currentTimeMillis()
                                if (expiredTime > currentTime) {
                                    val remainingMs = expiredTime - currentTime
                                    // Integer division drops partial days: 36 hours left shows as
                                    // 1 day, and anything under 24 hours shows as 0 days.
                                    val remainingDays = remainingMs / (24 * 60 * 60 * 1000)
                                    "剩余 ${remainingDays} 天"
                                } else if (expiredTime < currentTime) {
                                    "已过期"
                                } else {
                                    "今天到期"
                                }
                            } catch (e: Exception) {
                                "时间比较失败"
                            }
                            activity.runOnUiThread {
                                // The status is matched by substring. Only the expired text
                                // contains it, so the fallback and "today" texts land in the
                                // toast-and-finish branch.
                                if (status.contains("过期")) {
                                    activity.runOnUiThread {
                                        val builder = AlertDialog.Builder(activity)
                                        builder.setTitle("已过期")
                                            .setMessage("需要购买，跳转购买页面")
                                            .setPositiveButton("立即购买") { _, _ ->
                                                // 打开购买页面
                                                activity.openSubscriptionPage()
                                            }
                                        
                                        val dialog = builder.create()
                                        
                                            dialog.show()
                                    }
                                } else {
                                    activity.showToast(status)
                                    // The expired dialog needs the screen, so only this branch leaves it.
                                    activity.finish()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            1 -> {
                // 获取订阅链接响应
                val json = response.body?.string()
                System.out.println("------${json?.length ?: 0}")
                try {
                    // A null body becomes an empty string, which JSONObject rejects, so the catch
                    // below shows the parse-failure toast.
                    val jsonObject = JSONObject(json ?: "")
                    val data = jsonObject.optJSONObject("data")
                    val subscribeUrl = data?.optString("subscribe_url", "") ?: ""
                    // subscribeUrl is worked out on the worker thread; the main thread only saves
                    // it and starts the next request.
                    activity.runOnUiThread {
                        if (subscribeUrl.isNotEmpty()) {
                            // 保存订阅链接
                            val prefs = activity.prefs
                            prefs.edit().putString("last_subscription_url", subscribeUrl).apply()
                            activity.showToast("订阅链接获取成功")
                            // 再请求用户信息
                            val domain = prefs.getString("moon9Domain", "") ?: ""
                            val token = activity.getSharedPreferences("moon_prefs", Context.MODE_PRIVATE).getString("auth_token", "") ?: ""
                            val userReq = okhttp3.Request.Builder()
                                .url("$domain/api/v1/user/info")
                                .get()
                                .addHeader("Authorization", token)
                                .build()
                            // The type 0 callback then checks the expiry date, and it may finish
                            // the activity.
                            activity.client.newCall(userReq).enqueue(UserInfoCallback(activity, 0))
                        } else {
                            activity.showToast("未找到订阅链接")
                        }
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread {
                        activity.showToast("解析订阅链接失败")
                    }
                }
            }
        }
    }
}

/**
 * The type is fixed when the callback is built, so each instance handles a single kind of request.
 */
class MainUserInfoCallback(
    private val mainActivity: MainActivity,
    private val type: Int // 0: 访问用户信息API, 1: 载入登录API, 其他: 获取最新订阅链接
) : Callback {
    /**
     * Any type other than 0 and 1 fails the same way login does.
     */
    override fun onFailure(call: Call, e: IOException) {
        when (type) {
            0 -> onFailureUserInfo(e)
            1 -> onFailureLogin(e)
            else -> onFailureLogin(e)
        }
    }

    /**
     * Any type other than 0 or 1 is treated as a subscribe URL reply.
     */
    override fun onResponse(call: Call, response: Response) {
        when (type) {
            0 -> onResponseUserInfo(response)
            1 -> onResponseLogin(response)
            else -> onResponseSubscribeUrl(response)
        }
    }

    // 访问用户信息API的失败回调，不做处理
    private fun onFailureUserInfo(e: IOException) {
    }

    // 访问用户信息API的成功回调
    private fun onResponseUserInfo(response: Response) {
        // The body can be read only once, so it is kept in a local before parsing.
        val responseBody = response.body?.string()
        // Any parse exception is swallowed, and no UI update is posted in that case. The
        // expired_at string is passed on exactly as read, with no date formatting here.
        try {
            // A null body parses as an empty object, so fields come out empty instead of throwing.
            val json = JSONObject(responseBody ?: "{}")
            val data = json.optJSONObject("data")
            val formattedDate = data?.optString("expired_at", "") ?: ""

            // OkHttp calls back off the main thread, so UI updates are posted; code 5 is the user
            // info UI.
            mainActivity.runOnUiThread(
                UpdateUiRunnable(
                    formattedDate,
                    mainActivity,
                    5 // 用户信息UI
                )
            )
        } catch (e: Exception) {
        }
    }

    // 载入登录API的失败回调
    private fun onFailureLogin(e: IOException) {
        // Posted to the main thread so the failure runnable can work with the UI.
        mainActivity.runOnUiThread(AuthLoginFailureRunnable())
    }

    // 载入登录API的成功回调
    private fun onResponseLogin(response: Response) {
        // The HTTP status is not checked, so error replies are parsed too; only the body decides
        // whether a token is found.
        val responseBody = response.body?.string()
        try {
            val json = JSONObject(responseBody ?: "{}")
            val data = json.optJSONObject("data")
            // If the data object or the auth_data key is missing, the token is empty.
            val token = data?.optString("auth_data", "") ?: ""

            // The token is passed on even when it is empty.
            mainActivity.runOnUiThread(UpdateUiRunnable(token, mainActivity, 3))
        }catch (e: Exception) {
            // Malformed JSON is treated like a network failure.
            mainActivity.runOnUiThread(AuthLoginFailureRunnable())
        }
    }

    // 获取最新地址
    private fun onResponseSubscribeUrl(response: Response) {
        // A null body becomes an empty string, which JSONObject rejects, so no update is posted.
        val responseBody = response.body?.string() ?: ""
        try {
            val jsonObject = JSONObject(responseBody)
            val dataSection = jsonObject.optJSONObject("data") // 准确获取数据部分
            // If data or subscribe_url is missing, the result is an empty string, which is still
            // posted with code 4.
            val subscribeUrl = dataSection?.optString("subscribe_url", "") ?: "" // 正确提取字段
            // 成功时更新UI
            mainActivity.runOnUiThread(UpdateUiRunnable(subscribeUrl, mainActivity, 4))

        }catch (e: Exception) {
        }
    }
}
