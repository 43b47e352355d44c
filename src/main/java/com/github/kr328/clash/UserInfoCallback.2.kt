package com.github.kr328.clash

import java.io.IOException

import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class UserInfoCallback(
    private val mainActivity: MainActivity,
    private val type: Int // 0: 访问用户信息API, 1: 载入登录API, 其他: 获取最新订阅链接
) : Callback {
    /**
     * Any type other than 0 and 1 fails the same way login does.
     */
    override fun onFailure(e: IOException) {
        when (type) {
            0 -> onFailureUserInfo(e)
            1 -> onFailureLogin(e)
            else -> onFailureLogin(e)
        }
    }

    override fun onResponse(response: Response) {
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
        mainActivity.runOnUiThread(AuthLoginFailureRunnable())
    }

    // 载入登录API的成功回调
    private fun onResponseLogin(response: Response) {
        val responseBody = response.body?.string()
        try {
            val json = JSONObject(responseBody ?: "{}")
            val data = json.optJSONObject("data")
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
            val subscribeUrl = dataSection?.optString("subscribe_url", "") ?: "" // 正确提取字段
            // 成功时更新UI
            mainActivity.runOnUiThread(UpdateUiRunnable(subscribeUrl, mainActivity, 4))

        }catch (e: Exception) {
        }
    }
}
