/*
 * Shows the list of log files in a recycler view and turns each delete tap on a row into a Delete
 * request on the shared requests channel. The activity pushes a fresh list through patchLogs,
 * which swaps the adapter data on the main thread and redraws every row.
 */
package com.github.kr328.clash.design

import android.view.LayoutInflater
import android.view.View
import com.github.kr328.clash.LogsActivity
import com.github.kr328.clash.design.adapter.LogFileAdapter
import com.github.kr328.clash.design.databinding.DesignLogsBinding
import com.github.kr328.clash.design.model.LogFile
import com.github.kr328.clash.design.util.applyFrom
import com.github.kr328.clash.design.util.applyLinearAdapter
import com.github.kr328.clash.design.util.root
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogsDesign(context: LogsActivity) : Design<LogsDesign.Request>(context) {
    sealed class Request {
        data class Delete(val file: LogFile) : Request()
    }

    private val binding = DesignLogsBinding
        .inflate(LayoutInflater.from(context), context.root, false)
    /**
     * trySend does not suspend, so a tap is dropped rather than blocking the UI thread if the
     * channel cannot accept it.
     */
    private val adapter = LogFileAdapter(context) {
        requests.trySend(Request.Delete(it))
    }

    override val root: View
        get() = binding.root

    init {
        binding.self = this

        binding.activityBarLayout.applyFrom(context)
        binding.recyclerList.applyLinearAdapter(context, adapter)
    }

    suspend fun patchLogs(logs: List<LogFile>) {
        withContext(Dispatchers.Main) {
            adapter.logs = logs
            adapter.notifyDataSetChanged()
        }
    }
}
