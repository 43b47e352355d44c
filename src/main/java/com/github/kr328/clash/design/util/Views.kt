/*
 * Small view helpers: find an activity's content root, read a color from the theme, fill in and
 * wire the activity bar, and give a RecyclerView a vertical list layout together with its adapter.
 */
package com.github.kr328.clash.design.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.moonApp.meta.R

val Activity.root: ViewGroup
    get() = findViewById(android.R.id.content)

fun Context.resolveThemedColor(attr: Int): Int {
    val value = TypedValue()
    // Passing true follows references to the final value. If the attribute is missing, data keeps
    // TypedValue's default of 0.
    theme.resolveAttribute(attr, value, true)
    return value.data
}

// The activity bar shows the activity's title; its back button leaves the screen.
fun View.applyFrom(activity: Activity) {
    findViewById<TextView>(R.id.activity_bar_title).text = activity.title
    findViewById<View>(R.id.activity_bar_back).setOnClickListener { activity.onBackPressed() }
}

fun RecyclerView.applyLinearAdapter(context: Context, adapter: RecyclerView.Adapter<*>) {
    layoutManager = LinearLayoutManager(context)
    this.adapter = adapter
}
