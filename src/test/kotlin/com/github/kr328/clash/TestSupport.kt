package com.github.kr328.clash

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServers
import java.util.concurrent.TimeUnit

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs(name: String = "user_data") = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** Runs the main looper (and what other threads post to it) until done holds; fails after about that many seconds. */
fun settle(seconds: Int = 10, done: () -> Boolean) {
    repeat(seconds * 20) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(50)
    }
    fail("not settled")
}

/** Moves the main looper's clock on, running what falls due. */
fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** MainActivity as the launcher starts it, its config URL on the stand-in (or nowhere), start-up done. */
fun startMain(servers: StubServers? = null): ActivityController<MainActivity> {
    prefs().edit().putString("last_configJson_url", servers?.let { "${it.url}/config.json" } ?: "http://127.0.0.1:1/config.json").commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowLooper.idleMainLooper() }
}

fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogTexts(): List<String> = dialog()?.let { texts(it.window!!.decorView) }.orEmpty()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** A new account's own subscription link, as the panel gives it after a login. */
fun subscriptionUrl(s: StubServers, email: String = "u@mail.example", expiredAt: Long = System.currentTimeMillis() / 1000 - 86400): String {
    s.addAccount(email, "pw", expiredAt)
    fun data(r: Request.Builder) = JSONObject(client.newCall(r.build()).execute().body!!.string()).getJSONObject("data")
    val token = data(Request.Builder().url("${s.url}/api/v1/passport/auth/login")
        .post("""{"email":"$email","password":"pw"}""".toRequestBody())).getString("auth_data")
    return data(Request.Builder().url("${s.url}/api/v1/user/getSubscribe").header("Authorization", token)).getString("subscribe_url")
}
