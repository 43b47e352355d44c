/*
 * Covers the main screen's subscription flows. These are refreshing the saved subscription with
 * its HTTPS retry and failure toasts, opening the purchase page through the domain check or the
 * config fetch, the settings menu and bottom labels, and renewal through DialogActionListener.
 * Helpers keep the activity in a field and write prefs into user_data unless told otherwise. They
 * read started intents one at a time, so each check uses up the intent it inspects.
 */
package com.github.kr328.clash

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.github.moonApp.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.StubServers
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private val failed = "下载失败: 检查网络或重新获取订阅"
    private val https = "HTTPS下载失败，3秒后重试..."
    private val noUrl = "上面第二个按钮，导入线路"
    /**
     * Set by start. Every helper below reads it, so start must run before them.
     */
    private lateinit var activity: MainActivity

    private fun start(s: StubServers? = null) { activity = startMain(s).get() }
    private fun tap(id: Int) { activity.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * Uses commit, so the value is stored before the next tap reads it.
     */
    private fun put(key: String, value: String, name: String = "user_data") = prefs(name).edit().putString(key, value).commit()
    private fun opened(): Intent? = shadowOf(activity).nextStartedActivity
    /**
     * Waits until some activity has been started, keeps that intent and returns its data URL. The
     * intent must carry a data URL.
     */
    private fun openedUrl(): String { var i: Intent? = null; settle { opened()?.also { i = it } != null }; return i!!.dataString!! }
    private fun assertOpens(c: KClass<*>) = assertEquals(c.java.name, opened()?.component?.className)
    /**
     * Port 0 lets the system choose a free port, which is read back through localPort.
     */
    private fun hanging(): ServerSocket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) // accepts, never answers

    @Test
    fun refreshRetriesFailedHttpsOnceOverHttpsAndLiftsExpiredBlock() = StubServers().use { s ->
        val url = subscriptionUrl(s, expiredAt = System.currentTimeMillis() / 1000 + 30 * 86400)
        start(s)
        // The flag is set first so the test can see the renewed download lift it later.
        put("dingyuedaoqi", "1")
        // The same subscription URL, changed to https.
        put("last_subscription_url", url.replaceFirst("http://", "https://"))
        tap(R.id.history_label)
        // The stand-in speaks only plain HTTP and may never answer the TLS hello: OkHttp gives up after its 10 s read
        // timeout, and may try once more. The retry stays on HTTPS, so it fails too and nothing is written.
        settle(45) { toast() == https }
        // After the 3 s retry delay, the second attempt fails as well and shows the failure toast.
        advance(3000)
        settle(45) { toast() == failed }
        assertFalse(activity.configFile.exists())
        // The plain http URL then downloads and writes the config.
        put("last_subscription_url", url)
        tap(R.id.history_label)
        settle { toast() == "线路下载完成" }
        assertTrue(activity.configFile.exists())
        // The renewed subscription lifts the 已到期 block: 点击连接 goes on to the engine's start.
        tap(R.id.status_card)
        settle { "订阅已成功下载，请去启动VPN" in dialogTexts() }
        assertFalse("已到期" in dialogTexts())
    }

    @Test
    fun failedDownloadsToastAndWriteNothing() = StubServers().use { s ->
        start(s)
        // A plain http path without a subscription fails at once, with no HTTPS retry toast.
        put("last_subscription_url", "${s.url}/sub/none")
        tap(R.id.history_label)
        settle { toast() == failed }
        assertFalse(ShadowToast.showedToast(https))
        // An https URL to a refused port shows the retry toast, then the failure toast 3 s later.
        put("last_subscription_url", "https://127.0.0.1:1/sub/none")
        tap(R.id.history_label)
        settle { toast() == https }
        advance(3000)
        settle { toast() == failed }
        assertFalse(activity.configFile.exists())
        // A failed download leaves the saved URL as it was.
        assertEquals("https://127.0.0.1:1/sub/none", prefs().getString("last_subscription_url", null))
    }

    @Test
    fun subscriptionPageOpensCheckedDomainOnce() = StubServers().use { s ->
        start(s)
        settle { prefs().getString("moon9Domain", "") == s.url }
        tap(R.id.profiles_label)
        assertEquals("${s.url}/buy.html", openedUrl())
        // After the page has opened once, 4 s more must not open it a second time.
        advance(4000)
        assertNull(opened())
        tap(R.id.subscription_label)
        // The subscription label opens the same page as the profiles label.
        assertEquals("${s.url}/buy.html", openedUrl())
    }

    @Test
    fun countdownOpensPageOnceWhenDomainCheckHangs() = hanging().use { ss ->
        start()
        // The domain points at a socket that accepts connections but never answers.
        val domain = "http://127.0.0.1:${ss.localPort}"
        put("moon9Domain", domain)
        tap(R.id.profiles_label)
        settle { activity.isCheckingDomain }
        // The looper's clock moves on by whole frames as it runs, so the countdown ends within a few frames of 3 s.
        advance(2900)
        assertNull(opened())
        // The page opens when the 3 s countdown ends, even though the domain check is still
        // hanging.
        advance(200)
        assertEquals("$domain/buy.html", opened()?.dataString)
        // Closing the socket ends the hanging check, and the short sleep gives that time to
        // happen. The page must not open a second time, and the check must be over.
        ss.close()
        Thread.sleep(300)
        advance(3000)
        assertNull(opened())
        assertFalse(activity.isCheckingDomain)
    }

    @Test
    fun subscriptionPageFetchesConfigWhenNoDomain() = StubServers().use { s ->
        start()
        // With no domain saved, the page fetches config.json first, stores its domain, and opens
        // buy.html without leaving a dialog up.
        put("last_configJson_url", "${s.url}/config.json")
        tap(R.id.subscription_label)
        assertEquals("${s.url}/buy.html", openedUrl())
        assertEquals(s.url, prefs().getString("moon9Domain", null))
        assertNull(dialog())
    }

    @Test
    fun subscriptionPageWithoutConfigToastsRetryOrTimeout() = hanging().use { ss ->
        start()
        // With no config URL at all, the result is a retry-later toast and no dialog.
        tap(R.id.profiles_label)
        settle { toast() == activity.getString(R.string.config_retry_later) }
        assertNull(dialog())
        // A config URL on the hanging socket shows the loading dialog. After 10 s the timeout
        // toast appears, the dialog is gone and no page has opened.
        put("last_configJson_url", "http://127.0.0.1:${ss.localPort}/config.json")
        tap(R.id.profiles_label)
        settle { dialogTexts().contains("正在加载配置，请稍候...") }
        advance(10_000)
        assertEquals(activity.getString(R.string.config_load_timeout), toast())
        assertNull(dialog())
        assertNull(opened())
    }

    @Test
    fun settingsOpensPageWithoutConfigFileAndMenuWithIt() {
        start()
        // Without a config file, the settings icon opens the page directly and shows no menu.
        put("moon9Domain", "http://127.0.0.1:1")
        tap(R.id.settings_icon)
        assertEquals("http://127.0.0.1:1/buy.html", openedUrl())
        assertNull(ShadowPopupMenu.getLatestPopupMenu())
        // With a config file, the icon shows an eight-item menu instead.
        activity.configFile.apply { parentFile!!.mkdirs(); writeText("proxies: []") }
        tap(R.id.settings_icon)
        val popup = ShadowPopupMenu.getLatestPopupMenu()!!
        assertEquals(8, popup.menu.size())
        // Picks a menu item by title and calls the popup's click listener on it directly.
        fun click(title: String) = shadowOf(popup).onMenuItemClickListener
            .onMenuItemClick((0 until 8).map(popup.menu::getItem).first { it.title == title })
        // Six titles each open one activity. 安卓 opens the portal and uses moon9xyzDomain once that
        // key is saved.
        mapOf("代理设置" to OverrideActivity::class, "覆写" to AppActivity::class, "日志" to LogsActivity::class,
            "延迟测试" to ProvidersActivity::class, "多日志" to LogcatActivity::class, "自选组" to ProxyActivity::class)
            .forEach { (t, c) -> click(t); assertOpens(c) }
        click("安卓")
        assertEquals("https://portal.example", opened()?.dataString)
        put("moon9xyzDomain", "https://moon.example")
        click("安卓")
        assertEquals("https://moon.example", opened()?.dataString)
        // Without a saved subscription, 电脑 shows only the import hint. With one on a refused port,
        // it starts a download that then fails.
        click("电脑")
        settle { toast() == noUrl }
        put("last_subscription_url", "http://127.0.0.1:1/sub/x")
        click("电脑")
        settle { toast() == failed }
        assertTrue(ShadowToast.showedToast("开始下载..."))
    }

    @Test
    fun bottomLabelsRefreshPortalProxyProvidersAndLogin() {
        start()
        tap(R.id.history_label)
        settle { toast() == noUrl }
        // zip_label opens the same portal as 安卓, and also switches to moon9xyzDomain once that key
        // is saved.
        tap(R.id.zip_label)
        assertEquals("https://portal.example", opened()?.dataString)
        put("moon9xyzDomain", "https://moon.example")
        tap(R.id.zip_label)
        assertEquals("https://moon.example", opened()?.dataString)
        tap(R.id.proxy_label)
        assertOpens(ProxyActivity::class)
        tap(R.id.providers_label)
        assertOpens(ProvidersActivity::class)
        // The about label reads 登录 while logged out and opens AboutActivity.
        assertTrue("登录" in texts(activity.window.decorView))
        tap(R.id.about_label)
        assertOpens(AboutActivity::class)
    }

    /**
     * Calls DialogActionListener's onClick directly with a fresh dialog that was never shown and
     * which set to 0.
     */
    private fun renew() = DialogActionListener(activity, 3).onClick(AlertDialog.Builder(activity).create(), 0)

    @Test
    fun renewLogsInAndStoresTokenSubscriptionAndExpiry() = StubServers().use { s ->
        val expiry = System.currentTimeMillis() / 1000 + 30 * 86400
        s.addAccount("a@x.io", "pw", expiry)
        start()
        put("moon9Domain", s.url)
        put("email", "a@x.io", "moon_prefs")
        put("password", "pw", "moon_prefs")
        // Renewal logs in with the saved email and password, then stores a token and a /sub/
        // subscription URL.
        renew()
        val date = "到期时间：" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expiry * 1000))
        settle { toast() == date && prefs().getString("last_subscription_url", "")!!.startsWith("${s.url}/sub/") }
        assertFalse(prefs("moon_prefs").getString("auth_token", null).isNullOrEmpty())
    }

    @Test
    fun renewWithWrongPasswordOrNoNetworkChangesNothing() = StubServers().use { s ->
        s.addAccount("a@x.io", "pw")
        start()
        put("email", "a@x.io", "moon_prefs")
        put("password", "bad", "moon_prefs")
        put("auth_token", "old", "moon_prefs")
        // Tries a wrong password against the servers, then a refused port.
        for (domain in listOf(s.url, "http://127.0.0.1:1")) {
            put("moon9Domain", domain)
            renew()
            // Waits until client has no /api/ call still running, then drains the main looper so
            // any late result shows up before the asserts.
            settle { client.dispatcher.runningCalls().none { it.request().url.encodedPath.startsWith("/api/") } }
            ShadowLooper.idleMainLooper()
        }
        // Neither failure may replace the old token, save a subscription or show a toast.
        assertEquals("old", prefs("moon_prefs").getString("auth_token", null))
        assertNull(prefs().getString("last_subscription_url", null))
        assertNull(toast())
    }
}
