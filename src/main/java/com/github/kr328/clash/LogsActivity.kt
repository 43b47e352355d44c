/*
 * Lists the files in the cache's logs folder, newest first, and deletes one or all of them. After
 * each change the folder is read again through logs(), and the list is pushed to LogsDesign with
 * patchLogs.
 */
package com.github.kr328.clash

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.design.LogsDesign
import com.github.kr328.clash.design.model.LogFile
import com.github.kr328.clash.design.requestDeleteAll
import com.github.moonApp.meta.R
import java.io.File
import kotlinx.coroutines.launch

class LogsActivity : AppCompatActivity() {
    private val logsDir: File
        get() = File(cacheDir, "logs")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val design = LogsDesign(this)
        setContentView(design.root)

        findViewById<View>(R.id.delete_all).setOnClickListener {
            // requestDeleteAll returns only when confirmed; otherwise it cancels this job.
            lifecycleScope.launch {
                design.requestDeleteAll()
                // listFiles gives null for a missing folder, so nothing happens then; a file that
                // fails to delete just shows up again in the re-read list.
                logsDir.listFiles()?.forEach { it.delete() }
                design.patchLogs(logs())
            }
        }

        lifecycleScope.launch {
            design.patchLogs(logs())
            // Each Delete is finished before the next request is read; the loop ends at the latest
            // when the activity's scope is cancelled.
            for (request in design.requests) {
                when (request) {
                    is LogsDesign.Request.Delete -> {
                        request.file.file.delete()
                        design.patchLogs(logs())
                    }
                }
            }
        }
    }

    private fun logs(): List<LogFile> =
        logsDir.listFiles().orEmpty().sortedByDescending { it.lastModified() }.map(::LogFile)
}
