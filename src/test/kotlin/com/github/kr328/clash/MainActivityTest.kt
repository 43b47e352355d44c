/*
 * Exercises MainActivity under Robolectric. It covers the start-up prompt, mode, traffic and
 * highlighted refresh label, remote config loading and its notice, refreshing a saved
 * subscription, the status card's toggle, the guide dialog's download, and the traffic tick. Every
 * activity launched through start is kept in started. After each test, reset tears these
 * activities down, stops the engine, restores Rule mode and zeroes traffic, so the next test
 * begins from the same state.
 */
package com.github.kr328.clash

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.core.model.TunnelState
import com.github.moonApp.meta.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Holds every controller that start launched, so reset can destroy each one.
     */
    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun reset() {
        // Each controller goes through pause, stop and destroy in that order, as the activity
        // lifecycle requires.
        started.forEach { it.pause().stop().destroy() }
        if (Clash.running) Clash.stop()
        Clash.mode = TunnelState.Mode.Rule
        // Adding the negative of the total brings traffic back to zero. For example, 3,670,016
        // bytes left by one test are cancelled by adding -3,670,016.
        Clash.addTraffic(-Clash.queryTrafficTotal())
    }

    /** Launches MainActivity and waits until its start-up (config loads, then the chat button) is done. */
    private fun start(servers: StubServers? = null): MainActivity =
        startMain(servers).also { started += it }.get().also { a -> settle { withDescription(a, "联系客服") != null } }

    /**
     * Searches the whole window, and matches any content description that contains the text,
     * ignoring case.
     */
    private fun withDescription(a: MainActivity, text: String): View? =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()

    /**
     * Matching is by contained text, so withText(a, "📢") also finds the full notice line.
     */
    private fun withText(a: MainActivity, text: String): TextView? =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull() as TextView?

    private fun tap(a: MainActivity, id: Int) = a.findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }

    /**
     * Presses a button of the current dialog, which must be an AppCompat AlertDialog, then runs
     * queued main-thread work.
     */
    private fun press(which: Int) = (dialog() as AlertDialog).getButton(which).performClick().also { ShadowLooper.idleMainLooper() }

    /**
     * Depth-first search for the first EditText in v's tree. It returns null when there is none.
     */
    private fun input(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }

    private fun mode(a: MainActivity) = a.findViewById<TextView>(R.id.mode).text.toString()

    /**
     * Turns epoch seconds into a yyyy-MM-dd day, the form expected in the expiry toast and config
     * text.
     */
    private fun day(seconds: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(seconds * 1000))

    @Test
    fun startShowsPromptModeTrafficChatButtonAndHighlightsRefresh() {
        val a = start()
        val shown = texts(a.window.decorView)
        assertTrue(shown.contains("首次安装请先点这里"))
        assertTrue(shown.contains(a.getString(R.string.rule_mode)))
        // Traffic starts at zero, shown with two decimals and a unit.
        assertEquals("0.00 B", a.findViewById<TextView>(R.id.traffic).text.toString())
        val refresh = a.findViewById<ViewGroup>(R.id.history_label).getChildAt(0) as TextView
        assertNotEquals(Color.RED, refresh.currentTextColor)
        // The refresh label is not red at first. It turns red and bold once 2500 ms have been
        // advanced.
        advance(2500)
        assertEquals(Color.RED, refresh.currentTextColor)
        assertEquals(Typeface.BOLD, refresh.typeface.style and Typeface.BOLD)
    }

    @Test
    fun startLoadsRemoteConfigAndItsNoticeOpensShop() = StubServers().use { s ->
        prefs("app_cache").edit().putInt("clash_y_position", 123).commit()
        // A cached y position of 123 must become the notice's top margin.
        val a = start(s)
        // Start-up must store all four keys with values based on the servers' url.
        mapOf("moon9Domain" to s.url, "inviteApiUrl" to s.url, "moon9xyzDomain" to "${s.url}/portal", "mclaggUrl" to "${s.url}/shop")
            .forEach { (key, value) -> assertEquals(key, value, prefs().getString(key, null)) }
        val notice = withText(a, "📢 新线路已上线")!!
        assertEquals(123, (notice.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        notice.performClick()
        // Clicking the notice opens the shop page.
        assertEquals("${s.url}/shop", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun unreachableConfigHostKeepsValuesUntilShopPageLoadsConfig() = StubServers().use { s ->
        prefs().edit().putString("inviteApiUrl", "http://kept.example").putString("mclaggUrl", "http://kept.example/shop").commit()
        // Values saved before a start without servers must survive that start unchanged, and no
        // notice appears.
        val a = start()
        assertEquals("http://kept.example", prefs().getString("inviteApiUrl", null))
        assertEquals("http://kept.example/shop", prefs().getString("mclaggUrl", null))
        assertNull(withText(a, "📢"))
        // The shop path: open the guide from the profile card, then press its negative button.
        val shop = {
            tap(a, R.id.profile_card)
            settle { "使用指导" in dialogTexts() }
            press(BUTTON_NEGATIVE)
        }
        shop()
        // With no reachable config, the shop stays closed and a retry-later toast appears.
        settle { toast() == a.getString(R.string.config_retry_later) }
        assertNull(shadowOf(a).nextStartedActivity)

        // The host is back: the shop page loads the config first; its notice lines up with the status card's title.
        prefs().edit().putString("last_configJson_url", "${s.url}/config.json").commit()
        shop()
        settle { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("${s.url}/buy.html", shadowOf(a).nextStartedActivity.dataString)
        // The notice's top margin and the cached y both equal the on-screen y of the 点击连接 text.
        val y = IntArray(2).also { withText(a, "点击连接")!!.getLocationOnScreen(it) }[1]
        assertTrue(y > 0)
        assertEquals(y, prefs("app_cache").getInt("clash_y_position", -1))
        assertEquals(y, (withText(a, "📢 新线路已上线")!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }

    @Test
    fun startRefreshesSavedSubscriptionAndFlagsExpiredPackage() = StubServers().use { s ->
        val now = System.currentTimeMillis() / 1000
        // Two runs. One subscription expired a day ago and expects flag 1; the other is valid for
        // 30 days and expects 0. Each run removes dingyuedaoqi first, so the test sees it written
        // again.
        listOf(now - 86400 to "1", now + 30 * 86400 to "0").forEachIndexed { i, (expiredAt, flag) ->
            val url = subscriptionUrl(s, "user$i@mail.example", expiredAt)
            prefs().edit().putString("last_subscription_url", url).remove("dingyuedaoqi").commit()
            val a = start(s)
            settle { toast() == "套餐到期：${day(expiredAt)}" && prefs().contains("dingyuedaoqi") }
            // The expiry text must reach the downloaded config as well as the toast.
            assertTrue(a.configFile.readText().contains("套餐到期：${day(expiredAt)}"))
            assertEquals(flag, prefs().getString("dingyuedaoqi", null))
        }
    }

    @Test
    fun toggleWarnsWhenExpiredElseStopsEngineOrConfirmsSubscription() {
        val a = start()
        // Neither running nor a saved subscription: nothing happens (the guide, asked next, is the only dialog).
        val dialogs = ShadowDialog.getShownDialogs().size
        // The status card tap comes first; the profile card tap after it must add only the guide,
        // which shows the toggle opened nothing.
        tap(a, R.id.status_card)
        tap(a, R.id.profile_card)
        settle { "使用指导" in dialogTexts() }
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        dialog()!!.dismiss()

        // With the engine running and dingyuedaoqi set to 1, the toggle shows the expired dialog.
        // Its neutral button opens the renewal page and leaves the engine running.
        Clash.start()
        prefs().edit().putString("dingyuedaoqi", "1").commit()
        tap(a, R.id.status_card)
        settle { "已到期" in dialogTexts() }
        press(BUTTON_NEUTRAL)
        assertEquals("https://renewal.example", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(Clash.running)

        // Flag 0 lets the tap stop the engine. The mode label then shows the Global mode set just
        // before.
        prefs().edit().putString("dingyuedaoqi", "0").commit()
        Clash.mode = TunnelState.Mode.Global
        tap(a, R.id.status_card)
        settle { !Clash.running && mode(a) == a.getString(R.string.global_mode) }

        // With a saved subscription and the engine stopped, the tap shows a dialog containing that
        // URL and does not start the engine.
        prefs().edit().putString("last_subscription_url", "http://sub.example/s").commit()
        tap(a, R.id.status_card)
        settle { dialogTexts().containsAll(listOf("订阅已成功下载，请去启动VPN", "http://sub.example/s")) }
        assertFalse(Clash.running)
    }

    @Test
    fun guideDownloadsPastedSubscriptionThenOffersReimportAndShop() = StubServers().use { s ->
        val a = start(s)
        // The subscription stays valid for one more day.
        val url = subscriptionUrl(s, expiredAt = System.currentTimeMillis() / 1000 + 86400)
        tap(a, R.id.profile_card)
        settle { "使用指导" in dialogTexts() }
        // Blank input is refused with a toast before any download starts.
        input(dialog()!!.window!!.decorView)!!.setText("  ")
        press(BUTTON_POSITIVE)
        assertEquals("请先输入订阅", toast())

        tap(a, R.id.profile_card)
        settle { "使用指导" in dialogTexts() }
        input(dialog()!!.window!!.decorView)!!.setText(url)
        press(BUTTON_POSITIVE)
        // A successful download writes the config and saves the pasted URL.
        settle { a.configFile.exists() && prefs().getString("last_subscription_url", null) == url }
        assertTrue(ShadowToast.showedToast("开始下载..."))
        assertTrue(a.configFile.readText().startsWith("proxies:"))

        // Once a config exists, the profile card first shows the imported-lines dialog. Its
        // positive button leads back to the guide, whose negative button opens the shop.
        tap(a, R.id.profile_card)
        settle { "已导入线路" in dialogTexts() }
        press(BUTTON_POSITIVE)
        settle { "使用指导" in dialogTexts() }
        press(BUTTON_NEGATIVE)
        settle { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("${s.url}/buy.html", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun statusFollowsTrafficTickAndEngineRestart() {
        val a = start()
        // 3 MiB plus 512 KiB is 3,670,016 bytes, shown as 3.50 MiB after a one-second tick.
        Clash.addTraffic(3 * 1024 * 1024 + 512 * 1024)
        advance(1000)
        settle { a.findViewById<TextView>(R.id.traffic).text.toString() == "3.50 MiB" }
        Clash.mode = TunnelState.Mode.Direct
        // Restarting the engine makes the mode label show Direct.
        Clash.start()
        settle { mode(a) == a.getString(R.string.direct_mode) }
    }
}
