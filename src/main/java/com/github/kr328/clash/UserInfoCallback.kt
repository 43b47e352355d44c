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

class UserInfoCallback(
    private val activity: AboutActivity,
    private val type: Int
) : Callback {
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
                                val expiredTime = expiredAt.toLong() * 1000
                                val currentTime = System.currentTimeMillis()
                                if (expiredTime > currentTime) {
                                    val remainingMs = expiredTime - currentTime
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
                                }
                                activity.finish()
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
                    val jsonObject = JSONObject(json ?: "")
                    val data = jsonObject.optJSONObject("data")
                    val subscribeUrl = data?.optString("subscribe_url", "") ?: ""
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
                            val client = activity.client
                            client.newCall(userReq).enqueue(UserInfoCallback(activity, 0))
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
