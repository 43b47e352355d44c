/*
 * Handles a login reply on the main thread, using the already-parsed JSON body and the credentials
 * the user typed. On HTTP success it requires data.auth_data. If that value is present, it writes
 * the login flag, email, password and token to moon_prefs, starts the getSubscribe request through
 * UserInfoCallback type 1, and switches the screen to logged in. If it is missing, it shows a
 * toast and saves nothing. On an HTTP error it shows the server's message.
 */
package com.github.kr328.clash

import android.content.Context
import okhttp3.Response
import org.json.JSONObject

class LoginResultRunnable(
    private val response: Response,
    private val json: JSONObject,
    private val activity: AboutActivity,
    private val account: String,
    private val password: String
) : Runnable {
    /**
     * This must be posted to the main thread because it shows toasts and changes the activity's
     * views.
     */
    override fun run() {
        // 在主线程处理登录响应
        System.out.println("🖥️ 回到UI线程处理响应")
        if (response.isSuccessful) {
            System.out.println("🎉 登录成功 (HTTP 200)")
            val message = json.optString("message")
            System.out.println("  - 服务器消息: '$message'")
            // optString returns an empty string for a missing key, and a JSON null can come back
            // as the text "null", so both cases are skipped.
            if (!message.isEmpty() && message != "null") {
                System.out.println("⚠️ 服务器返回了消息，显示给用户")
                activity.showToast(message)
            }
            val data = json.optJSONObject("data")
            System.out.println("  - data字段: ${if (data != null) "已返回" else "null"}")
            val authData = data?.optString("auth_data") ?: ""
            System.out.println("  - auth_data 长度: ${authData.length}")
            if (authData.isEmpty()) {
                System.out.println("❌ auth_data 为空，登录信息不完整")
                activity.showToast("登录信息不完整，请重试")
                return
            }
            System.out.println("💾 开始保存用户信息到 SharedPreferences")
            val sharedPrefs = activity.getSharedPreferences("moon_prefs", Context.MODE_PRIVATE)
            val editor = sharedPrefs.edit()
            editor.putString("login", "1")
            editor.putString("email", account)
            editor.putString("password", password)
            // apply writes to disk in the background but updates the in-memory values at once, so
            // the auth_token read a few lines below already sees authData.
            editor.putString("auth_token", authData)
            editor.apply()
            System.out.println("✅ 用户信息保存完成")
            System.out.println("🔍 开始获取用户详细信息...")
            // 第一步：请求 getSubscribe
            System.out.println("📥 开始获取订阅链接...")
            val domain = activity.prefs.getString("moon9Domain", "") ?: ""
            val token = activity.getSharedPreferences("moon_prefs", Context.MODE_PRIVATE).getString("auth_token", "") ?: ""
            val req = okhttp3.Request.Builder()
                .url("$domain/api/v1/user/getSubscribe")
                .get()
                .addHeader("Authorization", token)
                .build()
            // The subscription request runs in the background, so the success toast and the
            // logged-in UI appear without waiting for it.
            activity.client.newCall(req).enqueue(UserInfoCallback(activity, 1))
            System.out.println("🎊 登录流程全部完成")
            activity.showToast("登录成功")
            activity.setupLoggedInUI()
        } else {
            val errorCode = response.code
            System.out.println("❌ 登录失败 (HTTP $errorCode)")
            // The fallback text is used only when the message key is absent.
            val errorMessage = json.optString("message", "登录失败")
            System.out.println("  - 错误消息: '$errorMessage'")
            // 根据不同的HTTP状态码显示错误信息
            var displayMessage = errorMessage
            // Any message containing "given" is replaced with a fixed wrong-credentials text;
            // every other message is shown as sent.
            if (errorMessage.contains("given")) {
                displayMessage = "账号或者密码不对"
            }
            // The status code only chooses a log line; the toast text depends on the message
            // alone.
            when (errorCode) {
                400 -> System.out.println("  - 错误类型: 请求参数错误")
                401 -> System.out.println("  - 错误类型: 未授权")
                403 -> System.out.println("  - 错误类型: 禁止访问")
                404 -> System.out.println("  - 错误类型: 接口不存在")
                500 -> System.out.println("  - 错误类型: 服务器内部错误")
                else -> System.out.println("  - 错误类型: 其他错误")
            }
            activity.showToast(displayMessage)
        }
    }
}
