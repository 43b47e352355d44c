/*
 * Drives MainActivity and then AboutActivity under Robolectric against StubServers and prints the
 * texts each screen shows. The config URL is stored before MainActivity is built. settle then
 * polls the main looper until the app has stored moon9Domain. Only after that is an account added
 * and a login submitted on AboutActivity.
 */
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.github.kr328.clash.AboutActivity
import com.github.kr328.clash.MainActivity
import com.github.moonApp.meta.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.StubServers
import java.util.concurrent.TimeUnit

/**
 * Not a test: starts the app in its host (Robolectric) against the servers' stand-ins and prints what
 * the screens show. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = StubServers().use { servers ->
        val app = RuntimeEnvironment.getApplication()
        // commit() finishes writing before it returns, so the URL is in place before the activity
        // below is created.
        app.getSharedPreferences("user_data", 0).edit().putString("last_configJson_url", "${servers.url}/config.json").commit()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { main.sharedPreferences.contains("moon9Domain") }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        show("Main screen", main)
        println("moon9Domain stored: ${main.sharedPreferences.getString("moon9Domain", "")}")

        servers.addAccount("user@mail.example", "secret")
        main.findViewById<View>(R.id.about_label).performClick()
        ShadowLooper.idleMainLooper()
        // Robolectric does not start the next activity by itself, so the intent MainActivity fired
        // on the click is taken and built here by hand.
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        about.findViewById<EditText>(R.id.et_account).setText("user@mail.example")
        about.findViewById<EditText>(R.id.et_password).setText("secret")
        about.findViewById<View>(R.id.btn_action).performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        show("Login screen", about)
    }

    /**
     * Runs up to 100 rounds of idling the main looper, checking and sleeping 100 ms, about 10 s in
     * all. Background threads run in real time, so the sleep gives them room. Timing out returns
     * quietly.
     */
    private fun settle(done: () -> Boolean) {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(100)
        }
    }

    private fun show(title: String, activity: Activity) {
        println("== $title")
        texts(activity.window.decorView).forEach { println("  $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("  dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
        }
        ShadowToast.getTextOfLatestToast()?.let { println("  latest toast: $it") }
    }

    /**
     * Walks depth-first in child order. A hidden view hides its whole subtree, an empty TextView
     * falls back to its hint, and other views give their content description.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull((view.text.ifEmpty { view.hint ?: "" }).toString().ifEmpty { null })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOfNotNull(view.contentDescription?.toString())
    }
}
