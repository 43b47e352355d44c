/*
 * Inflates design_logs and looks up its activity bar and list once, keeping both as fields.
 */
package com.github.kr328.clash.design.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.github.kr328.clash.design.LogsDesign
import com.github.moonApp.meta.R

/**
 * The views of design_logs.
 */
class DesignLogsBinding private constructor(val root: View) {
    var self: LogsDesign? = null
    val activityBarLayout: View = root.findViewById(R.id.activity_bar_layout)
    val recyclerList: RecyclerView = root.findViewById(R.id.recycler_list)

    companion object {
        // The layout is always inflated unattached. With attach set, it is added to parent
        // afterwards, and a null parent leaves it unattached.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): DesignLogsBinding =
            DesignLogsBinding(inflater.inflate(R.layout.design_logs, parent, false).also { if (attach) parent?.addView(it) })
    }
}
