/*
 * Asks the user to confirm deleting every log and suspends until the dialog is answered.
 */
package com.github.kr328.clash.design

import com.github.moonApp.meta.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

internal suspend fun LogsDesign.requestDeleteAll() {
    withContext(Dispatchers.Main) {
        // Yes resumes the caller normally, while No or any other dismissal cancels the
        // continuation, so the caller sees a CancellationException; the cancel after Yes hits an
        // already resumed continuation.
        suspendCancellableCoroutine<Unit> { ctx ->
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_all_logs)
                .setMessage(R.string.delete_all_logs_warn)
                .setPositiveButton(R.string.yes) { _, _ -> ctx.resume(Unit) }
                .setNegativeButton(R.string.no) { _, _ -> }
                .show()
                .setOnDismissListener {
                    ctx.cancel()
                }
        }
    }
}
