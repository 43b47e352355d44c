/*
 * Drives AboutActivity under Robolectric. Each test writes the domain and invite keys, builds the
 * activity, fills in the account and password fields and clicks the action button. It then checks
 * the toasts, the moon_prefs account keys, the saved subscription URL, the dialogs and the pages
 * that were opened. The login tests cover an expired account, a paid account, bad input and
 * network failures. The remaining tests cover logout and the copy-mail and register buttons.
 */
package com.github.kr328.clash

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.github.moonApp.meta.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast.showedToast
import stubs.StubServers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    /**
     * Both keys are committed before the activity is built, so its setup already sees them.
     * Putting a null value removes the key, which is how the bad-input test reaches the
     * unset-domain toast.
     */
    private fun about(domain: String?, invite: String? = null): AboutActivity {
        prefs().edit().putString("moon9Domain", domain).putString("inviteApiUrl", invite).commit()
        return Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    }

    private fun AboutActivity.login(email: String, password: String) {
        findViewById<EditText>(R.id.et_account).setText(email)
        findViewById<EditText>(R.id.et_password).setText(password)
        findViewById<View>(R.id.btn_action).performClick()
    }

    /**
     * Pairs the action button's text with the password field's visibility. Logged out shows 登录
     * with the field visible; logged in shows 退出登录 with the field gone.
     */
    private fun AboutActivity.look() = actionButton.text.toString() to passwordEditText.visibility

    private val moon get() = prefs("moon_prefs")

    /**
     * Clicks the positive button of either an AppCompat or a platform AlertDialog. It then runs
     * the main looper so the click's work completes, and returns the data URL of the next started
     * activity, or null.
     */
    private fun AboutActivity.press(d: android.app.Dialog?): String? {
        ((d as? AlertDialog)?.getButton(BUTTON_POSITIVE) ?: (d as android.app.AlertDialog).getButton(BUTTON_POSITIVE)).performClick()
        ShadowLooper.idleMainLooper()
        return shadowOf(this).nextStartedActivity?.dataString
    }

    @Test
    fun unpaidLoginSavesAccountAndSubscriptionThenOffersPurchase() = StubServers().use { s ->
        s.addAccount("a@mail.example", "pw")
        val a = about(s.url, s.url)
        a.login("a@mail.example", "pw")
        settle { dialog() != null }
        // A successful login stores the email and a token in moon_prefs, even though the account
        // has expired.
        assertEquals("a@mail.example", moon.getString("email", null))
        assertNotNull(moon.getString("auth_token", null))
        assertTrue(showedToast("登录成功"))
        assertEquals("退出登录" to View.GONE, a.look())
        assertTrue(prefs().getString("last_subscription_url", "")!!.startsWith("${s.url}/sub/"))
        assertTrue(dialogTexts().containsAll(listOf("已过期", "立即购买")))
        // The expired dialog's purchase button opens buy.html on the configured domain.
        assertEquals("${s.url}/buy.html", a.press(dialog()))
        assertFalse("finish() takes the 已过期 dialog down with the screen", a.isFinishing)
    }

    @Test
    fun paidLoginTellsDaysLeftAndLeaves() = StubServers().use { s ->
        s.addAccount("p@mail.example", "pw", System.currentTimeMillis() / 1000 + 3 * 86400 + 3600)
        // Expiry is set three days and one hour ahead. The extra hour keeps the count of days left
        // at 3 even if some seconds pass before the activity reads the clock.
        val a = about(s.url)
        a.login("p@mail.example", "pw")
        settle { a.isFinishing }
        assertTrue(showedToast("剩余 3 天"))
        // A paid account leaves the screen without showing any dialog.
        assertNull(dialog())
    }

    @Test
    fun loginRefusesBadInputAndReportsFailures() = StubServers().use { s ->
        s.addAccount("a@mail.example", "pw")
        // Each attempt fails exactly one check: an empty password, then an address without @, then
        // no domain set. The expected toast therefore shows which check fired.
        val a = about(null)
        a.login("a@mail.example", "")
        assertEquals("邮箱或者密码不能为空", toast())
        a.login("mail.example", "pw")
        assertEquals("请输入正确邮箱", toast())
        a.login("a@mail.example", "pw")
        assertEquals("域名未设置，请先配置域名", toast())
        // Saving the domain through the activity's own prefs lets the next attempts reach the
        // servers.
        a.prefs.edit().putString("moon9Domain", s.url).commit()
        a.login("a@mail.example", "bad")
        settle { toast() == "账号或者密码不对" }
        // Port 1 on loopback is expected to refuse the connection, which leads to the
        // network-failure toast.
        a.prefs.edit().putString("moon9Domain", "http://127.0.0.1:1").commit()
        a.login("a@mail.example", "pw")
        settle { toast() == "网络连接失败，请稍后重试" }
        // Neither failure may leave account keys behind, and the screen stays logged out.
        assertFalse(moon.contains("email") || moon.contains("auth_token"))
        assertEquals("登录" to View.VISIBLE, a.look())
    }

    @Test
    fun logoutForgetsAccountAndSubscription() {
        moon.edit().putString("email", "a@mail.example").putString("auth_token", "t").commit()
        prefs().edit().putString("last_subscription_url", "http://sub").commit()
        // An imported config is created up front so the test can check that logout removes it as
        // well.
        val config = File(app.filesDir, "imported/a2cb807a-d972-4566-911f-78ada2bb7d62/config.yaml")
        config.parentFile!!.mkdirs()
        config.writeText("proxies: []")
        val a = about(null)
        // With an email and token saved, the screen opens logged in before anything is clicked.
        assertEquals("退出登录" to View.GONE, a.look())
        a.actionButton.performClick()
        assertFalse(moon.contains("email") || moon.contains("auth_token"))
        assertFalse(prefs().contains("last_subscription_url"))
        assertFalse(config.exists())
        assertEquals("登录" to View.VISIBLE, a.look())
        // After logout the account field accepts input again.
        assertTrue(a.accountEditText.isEnabled)
    }

    @Test
    fun copiesSupportMailAndRegisterOpensShop() {
        val a = about(null)
        // Copying puts the support address on the system clipboard and confirms it with a toast.
        a.findViewById<View>(R.id.btn_copy_email).performClick()
        val clip = (a.getSystemService(ClipboardManager::class.java)).primaryClip!!
        assertEquals("support@mail.example", clip.getItemAt(0).text.toString())
        assertEquals("已复制客服邮箱", toast())
        // Register is found by position, as the second child of the action bar's custom view.
        val register = (a.supportActionBar!!.customView as android.view.ViewGroup).getChildAt(1) as Button
        assertEquals("注册", register.text.toString())
        register.performClick()
        // Register's confirm dialog opens the shop page through its positive button.
        assertEquals("https://shop.example", a.press(dialog()))
    }
}
