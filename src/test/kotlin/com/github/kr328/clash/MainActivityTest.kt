package com.github.kr328.clash

import android.widget.TextView
import com.github.moonApp.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsProfilePromptModeAndTraffic() {
        val activity = startMain().get()
        settle { activity.findViewById<TextView>(R.id.mode).text.isNotEmpty() }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.contains("首次安装请先点这里"))
        assertTrue(shown.contains(activity.getString(R.string.rule_mode)))
        assertEquals("0.00 B", activity.findViewById<TextView>(R.id.traffic).text.toString())
    }
}
