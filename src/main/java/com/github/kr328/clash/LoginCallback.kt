package com.github.kr328.clash

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class LoginCallback(
    private val activity: AboutActivity,
    private val account: String,
    private val password: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            activity.showToast("网络连接失败，请稍后重试")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A body that is not JSON gives an empty object, so the response code alone decides.
        val json = try {
            JSONObject(response.body?.string() ?: "")
        } catch (e: Exception) {
            JSONObject()
        }
        activity.runOnUiThread(LoginResultRunnable(response, json, activity, account, password))
    }
}
