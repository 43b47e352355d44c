/*
 * Checks LogsActivity, then checks that the settings screens resolve and resume and that the main
 * screen's chat button opens CrispActivity. The logs tests seed three files in cacheDir/logs with
 * rising modification times, open the screen and wait for three rows. They then delete one row or
 * all rows and compare the remaining rows with the files left on disk.
 */
package com.github.kr328.clash

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.github.moonApp.meta.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {
    private val dir get() = File(app.cacheDir, "logs")

    private fun logs(): Pair<LogsActivity, RecyclerView> {
        dir.mkdirs()
        // a.log gets 1,000,000 ms, b.log 2,000,000 and c.log 3,000,000, so listing the newest
        // first gives c, b, a.
        listOf("a.log", "b.log", "c.log").forEachIndexed { i, n -> File(dir, n).apply { writeText(n) }.setLastModified(1_000_000L * (i + 1)) }
        val a = Robolectric.buildActivity(LogsActivity::class.java, LogsActivity::class.intent).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recycler_list)
        settle { list.childCount == 3 }
        return a to list
    }

    /**
     * Takes the first text of each visible child row as that row's file name.
     */
    private fun RecyclerView.names() = (0 until childCount).map { texts(getChildAt(it))[0] }

    @Test
    fun listsNewestFirstAndDeletesOneRow() {
        val (_, list) = logs()
        assertEquals(listOf("c.log", "b.log", "a.log"), list.names())
        // Child 1 is b.log in newest-first order, so b.log must disappear from both the list and
        // the disk.
        list.getChildAt(1).findViewById<View>(R.id.delete).performClick()
        settle { list.childCount == 2 }
        assertEquals(listOf("c.log", "a.log"), list.names())
        assertEquals(setOf("a.log", "c.log"), dir.list()!!.toSet())
    }

    @Test
    fun deleteAllAsksFirstAndOnlyYesDeletes() {
        val (a, list) = logs()
        val deleteAll = a.findViewById<View>(R.id.delete_all)
        deleteAll.performClick()
        // Delete all must ask with the warning dialog before deleting anything.
        settle { dialog() != null }
        assertTrue(dialogTexts().contains(a.getString(R.string.delete_all_logs_warn)))
        (dialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick()
        settle { dialog() == null }
        // Declining must leave all three files in place.
        assertEquals(3, dir.list()!!.size)
        deleteAll.performClick()
        settle { dialog() != null }
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Only the positive button deletes, which empties both the list and the directory.
        settle { list.childCount == 0 }
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun settingsScreensOpen() {
        // Each screen must be declared so its intent resolves, and must reach RESUMED after setup.
        for (c in listOf(ProxyActivity::class, OverrideActivity::class, AppActivity::class, ProvidersActivity::class, LogcatActivity::class)) {
            assertNotNull(c.simpleName, app.packageManager.resolveActivity(c.intent, 0))
            val screen = Robolectric.buildActivity(c.java as Class<out android.app.Activity>, c.intent).setup()
            assertEquals(c.simpleName, Lifecycle.State.RESUMED, (screen.get() as androidx.lifecycle.LifecycleOwner).lifecycle.currentState)
        }
    }

    @Test
    fun chatButtonOpensCrisp() {
        val main = startMain().get()
        val content = main.findViewById<android.view.ViewGroup>(android.R.id.content)
        // The chat button is found by its content description among content's direct children once
        // start-up has added it.
        settle { (0 until content.childCount).any { content.getChildAt(it).contentDescription == "联系客服" } }
        (0 until content.childCount).map(content::getChildAt).first { it.contentDescription == "联系客服" }.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CrispActivity::class.java.name, started.component!!.className)
        // Setting up CrispActivity from the started intent checks that it can run with that
        // intent.
        Robolectric.buildActivity(CrispActivity::class.java, started).setup()
    }
}
