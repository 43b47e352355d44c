/*
 * Hosts the main screen and the subscription flow around it. onCreate starts four coroutines in
 * lifecycleScope: one routes design requests, one routes BaseActivity events, one runs startup and
 * then checks the last subscription, and one polls traffic while the screen is started. State is
 * shared through the user_data preferences. storeRemoteConfig writes the remote config keys there,
 * and moon9Domain read from there drives the domain check and the renewal login. View work is
 * handed to ShowUiRunnable and UpdateUiRunnable on the main thread, keyed by actionId.
 */
package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.setMode
import com.github.kr328.clash.design.setProfileName
import com.github.kr328.clash.util.withClash
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

val client = OkHttpClient()

class MainActivity : BaseActivity() {
    // Fetched again on each access. Android returns the same instance for a name within a process,
    // so every read and edit through this getter sees one map.
    val sharedPreferences: SharedPreferences
        get() = getSharedPreferences("user_data", Context.MODE_PRIVATE)

    // Fixed location for the downloaded subscription: downloadFileToTarget writes it and hands it
    // to CheckSubscriptionExpiryAction.
    val configFile: File
        get() = File(filesDir, "imported/a2cb807a-d972-4566-911f-78ada2bb7d62/config.yaml")

    var isCheckingDomain = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val design = MainDesign(this)
        setContentView(design.root)

        lifecycleScope.launch {
            for (request in design.requests) handleMainRequest(this@MainActivity, design, request)
        }
        lifecycleScope.launch {
            for (event in events) handleMainEvent(this@MainActivity, design, event)
        }
        lifecycleScope.launch {
            MainStartupCoroutine(this@MainActivity).invoke()
            // Runs only after the startup coroutine returns, because both calls share one
            // coroutine.
            checkLastSubscription()
        }
        lifecycleScope.launch {
            // The loop is cancelled when the activity stops and restarted on the next start, so
            // traffic is polled only while started. Each round waits for fetchTraffic and then 1 s
            // more.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    fetchTraffic(design)
                    delay(1000)
                }
            }
        }
    }

    // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 +
    // 0.5 = 8 rather than 7.
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    fun jumpToUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    fun openSubscriptionPage() {
        lifecycleScope.launch { openSubscriptionPage(this) }
    }

    // Checks the stored domain while a countdown runs; whichever ends first opens its buy page.
    fun openSubscriptionPageInternal() {
        // A tap while a check is still pending is dropped.
        if (isCheckingDomain) return
        isCheckingDomain = true
        val domain = sharedPreferences.getString("moon9Domain", "") ?: ""
        val done = Ref.BooleanRef()
        val countdown = Ref.IntRef().apply { element = 3 }
        // result starts as the stored domain, so the buy page opens on it whether the check fails,
        // errors or loses to the countdown. With nothing stored, the probe URL has no scheme, and
        // the check takes its error path.
        val result = Ref.ObjectRef<String>().apply { element = domain }
        val handler = Handler(Looper.getMainLooper())
        val countdownTask = CountdownTask(done, countdown, handler, this, result)
        handler.post(countdownTask)
        Thread(DomainCheckTask(domain, done, handler, countdownTask, result, this)).start()
    }

    fun downloadFile(url: String) {
        lifecycleScope.launch { DownloadFileAction(false, this@MainActivity, url).invoke() }
    }

    // Blocking: writes the subscription into the config file, then checks its expiry, so the 已到期 block
    // follows the subscription just downloaded.
    fun downloadFileToTarget(url: String): Boolean {
        val downloaded = try {
            // execute() blocks, so callers must be off the main thread, where Android throws
            // NetworkOnMainThreadException. use closes the response on every path.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val bytes = response.body?.bytes()
                // A non-2xx status, a missing body or a zero-byte body each leave any earlier
                // config file untouched.
                if (response.isSuccessful && bytes != null && bytes.isNotEmpty()) {
                    configFile.parentFile?.mkdirs()
                    configFile.writeBytes(bytes)
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "下载订阅失败", e)
            false
        }
        if (downloaded) {
            CheckSubscriptionExpiryAction(configFile, this).invoke()
        }
        return downloaded
    }

    // Panels name a proxy after the package's expiry: 套餐到期：yyyy-MM-dd
    fun extractAndShowPackageExpiryMessageAdvanced(content: String) {
        // Accepts a full-width or ASCII colon with optional spaces and takes the first match only.
        // When nothing matches, it returns with no effect.
        val date = Regex("套餐到期[：:]\\s*(\\d{4}-\\d{2}-\\d{2})").find(content)?.groupValues?.get(1) ?: return
        runOnUiThread(UpdateUiRunnable(this, "套餐到期：$date", 2))
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Both strings are zero-padded yyyy-MM-dd, so string order equals date order. Equal
        // strings give "0", so the expiry day itself counts as not expired. Locale.US keeps
        // today's digits ASCII, like the regex expects.
        sharedPreferences.edit().putString("dingyuedaoqi", if (date < today) "1" else "0").apply()
    }

    fun createFloatingChatButton() {
        runOnUiThread(ShowUiRunnable(this, 1))
    }

    fun showSubscriptionSuccess(url: String) {
        runOnUiThread(UpdateUiRunnable(this, url, 0))
    }

    // Logs in again with the saved account; the token then brings the subscription and the expiry.
    fun renewSubscription() {
        val account = getSharedPreferences("moon_prefs", Context.MODE_PRIVATE)
        val body = JSONObject()
            .put("email", account.getString("email", "") ?: "")
            .put("password", account.getString("password", "") ?: "")
            .toString()
            .toRequestBody("application/json".toMediaType())
        // The login path is appended to this value, so it must carry its scheme; a domain without
        // one also makes toHttpUrlOrNull return null.
        val domain = sharedPreferences.getString("moon9Domain", "") ?: ""
        // Without a stored domain there is no panel to ask.
        val url = "$domain/api/v1/passport/auth/login".toHttpUrlOrNull() ?: return
        val request = Request.Builder().url(url).post(body).build()
        // Asynchronous: the method returns at once, and the reply reaches MainUserInfoCallback
        // with id 1 on an OkHttp thread.
        client.newCall(request).enqueue(MainUserInfoCallback(this, 1))
    }

    suspend fun stopClashService() {
        withClash { stop() }
    }

    suspend fun forceRefreshClashStatus(design: MainDesign) {
        fetch(design)
    }

    suspend fun fetch(design: MainDesign) {
        design.setProfileName()
        design.setMode(withClash { queryTunnelState().mode })
        fetchTraffic(design)
    }

    // The remote config loaders. The suspend forms are what callers use; each runs the state machine
    // of its continuation form, which the continuation resumes (its label marked by Int.MIN_VALUE)
    // once the download is back.
    @JvmName("aliyunCoroutineSuspend")
    suspend fun aliyunCoroutine(): Unit = loader { aliyunCoroutine(it) }

    // Without JvmName, each suspend form and its continuation form would share one JVM signature,
    // since a suspend function takes a trailing Continuation there.
    @JvmName("aliyunCoroutineFastSuspend")
    suspend fun aliyunCoroutineFast(): Unit = loader { aliyunCoroutineFast(it) }

    @JvmName("aliyunCoroutinegithubSuspend")
    suspend fun aliyunCoroutinegithub(): Unit = loader { aliyunCoroutinegithub(it) }

    @JvmName("aliyunCoroutinegithubFastSuspend")
    suspend fun aliyunCoroutinegithubFast(): Unit = loader { aliyunCoroutinegithubFast(it) }

    fun aliyunCoroutine(continuation: Continuation<Any?>): Any? {
        // This check tells a resume from a first call. Only a resume brings this class's own
        // continuation with a negative label, so the text is stored rather than fetched again.
        if (continuation is AliyunCoroutineContinuation && continuation.label < 0) return storeRemoteConfig(continuation.result)
        val step = AliyunCoroutineContinuation(this, continuation)
        step.savedUrl = Ref.ObjectRef<String>().apply { element = AliyunCoroutineLastUrl(this@MainActivity).invoke().ifEmpty { CONFIG_URL } }
        return downloadRemoteConfig(step) { AliyunCoroutineEncryptedString(step.savedUrl!!).invoke() }
    }

    fun aliyunCoroutineFast(continuation: Continuation<Any?>): Any? {
        if (continuation is AliyunCoroutineFastContinuation && continuation.label < 0) return storeRemoteConfig(continuation.result)
        val step = AliyunCoroutineFastContinuation(this, continuation)
        step.savedUrl = Ref.ObjectRef<String>().apply { element = AliyunCoroutineFastLastUrl(this@MainActivity).invoke().ifEmpty { CONFIG_URL } }
        return downloadRemoteConfig(step) { AliyunCoroutineFastEncryptedString(step.savedUrl!!).invoke() }
    }

    fun aliyunCoroutinegithub(continuation: Continuation<Any?>): Any? {
        if (continuation is AliyunCoroutineGithubContinuation && continuation.label < 0) return storeRemoteConfig(continuation.result)
        val step = AliyunCoroutineGithubContinuation(this, continuation)
        // The github forms always use MIRROR_CONFIG_URL and ignore any saved URL.
        val url = Ref.ObjectRef<String>().apply { element = MIRROR_CONFIG_URL }
        return downloadRemoteConfig(step) { AliyunCoroutineGithubEncryptedString(url).invoke() }
    }

    fun aliyunCoroutinegithubFast(continuation: Continuation<Any?>): Any? {
        if (continuation is AliyunCoroutineGithubFastContinuation && continuation.label < 0) return storeRemoteConfig(continuation.result)
        val step = AliyunCoroutineGithubFastContinuation(this, continuation)
        return downloadRemoteConfig(step) { AliyunCoroutineGithubFastEncryptedString(MIRROR_CONFIG_URL).invoke() }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun loader(form: (Continuation<Any?>) -> Any?) {
        // If form returns COROUTINE_SUSPENDED, the caller suspends until step resumes it; any
        // other value completes the call at once. The cast treats the Unit continuation as one
        // taking Any?.
        suspendCoroutineUninterceptedOrReturn<Unit> { form(it as Continuation<Any?>) }
    }

    // Starts the download off the main thread; when it has to wait, step resumes the loader with its text.
    private fun downloadRemoteConfig(step: Continuation<Any?>, download: () -> String): Any? {
        // runCatching catches errors thrown before the first suspension. withContext to
        // Dispatchers.IO normally suspends, and then storing happens on resume through step.
        val text = runCatching {
            (suspend { withContext(Dispatchers.IO) { download() } }).startCoroutineUninterceptedOrReturn(step)
        }
        return if (text.getOrNull() === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else storeRemoteConfig(text)
    }

    // The config is a JSON object: each key is stored under its own name. An unreachable host or
    // another text leaves what was stored.
    private fun storeRemoteConfig(text: Result<Any?>) {
        val config = try {
            // getOrThrow rethrows a failed download, and the cast fails on a non-String, so both
            // end in the catch below.
            JSONObject(text.getOrThrow() as String)
        } catch (e: Exception) {
            Log.e("MainActivity", "加载远程配置失败", e)
            return
        }
        val editor = sharedPreferences.edit()
        // Every key is written as a string, with nested values in their JSON text; keys absent
        // from this config keep their old values.
        config.keys().forEach { editor.putString(it, config.optString(it)) }
        editor.apply()
        val notice = config.optString("notice")
        if (notice.isNotEmpty()) {
            // runOnUiThread runs at once on the main thread and posts otherwise. Each notice adds
            // one red label through UpdateUiRunnable id 1.
            runOnUiThread(UpdateUiRunnable(this, notice, 1))
        }
    }

    companion object {
        const val CONFIG_URL = "https://config.example/config.json"
        const val MIRROR_CONFIG_URL = "https://mirror.config.example/config.json"

        // The status card's title: the notice label lines up with it.
        fun findViewWithText(group: ViewGroup): View? =
            ArrayList<View>().also { group.findViewsWithText(it, "点击连接", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()
    }
}
