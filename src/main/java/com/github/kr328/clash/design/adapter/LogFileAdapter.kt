/*
 * Shows log files as a RecyclerView list. Each row inflates adapter_log_file, shows the file's
 * name, and passes that row's LogFile to onDelete when its delete view is clicked. Rows read logs
 * on every bind. Setting logs notifies nothing, so a caller that replaces it must tell the adapter
 * that its data changed.
 */
package com.github.kr328.clash.design.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.model.LogFile
import com.github.moonApp.meta.R

class LogFileAdapter(
    private val context: Context,
    private val onDelete: (LogFile) -> Unit
) : RecyclerView.Adapter<LogFileAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    var logs: List<LogFile> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.adapter_log_file, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val log = logs[position]
        holder.itemView.findViewById<TextView>(R.id.name).text = log.fileName
        holder.itemView.findViewById<View>(R.id.delete).setOnClickListener { onDelete(log) }
    }

    override fun getItemCount(): Int = logs.size
}
