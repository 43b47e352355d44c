/*
 * Builds the main screen from a data-bound layout and forwards button taps as Request objects onto
 * the shared requests channel. Coroutine callers push running traffic totals through
 * updateTraffic, which formats bytes into binary units on the main thread. After the layout is
 * built, a delayed pass walks the view tree, picks one LargeActionLabel by its position among all
 * such labels, and paints every TextView inside it red and bold.
 */
package com.github.kr328.clash.design

import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.design.databinding.DesignMainBinding
import com.github.kr328.clash.design.util.resolveThemedColor
import com.github.kr328.clash.design.util.root
import com.github.kr328.clash.design.view.LargeActionLabel
import com.github.moonApp.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Units step by 1024, and the index into this array is capped at its last entry, so very large
 * totals stay in TiB.
 */
private val TRAFFIC_UNITS = arrayOf("B", "KiB", "MiB", "GiB", "TiB")

class MainDesign(context: MainActivity) : Design<MainDesign.Request>(context) {
    sealed class Request {
        object ToggleStatus : Request()
        object ToggleBypassDomain : Request()
        object OpenProxy : Request()
        object OpenProfiles : Request()
        object OpenProviders : Request()
        object OpenLogs : Request()
        object OpenSettings : Request()
        object OpenHelp : Request()
        object OpenSubscription : Request()
        object DownloadZip : Request()
        object DownloadFromHistory : Request()
        object OpenAbout : Request()
    }

    val binding = DesignMainBinding
        .inflate(LayoutInflater.from(context), context.root, false)

    override val root: View
        get() = binding.root

    init {
        binding.self = this
        // Started and stopped colors come from theme attributes, so the layout follows the active
        // theme.
        binding.colorClashStarted = context.resolveThemedColor(R.attr.colorPrimary)
        binding.colorClashStopped = context.resolveThemedColor(R.attr.colorClashStopped)

        // 先延迟 1500ms，再延迟 1000ms 后设置日志标签颜色
        binding.root.postDelayed({
            // The two posts chain, so the recolor runs about 2500 ms after construction on the
            // view's UI thread.
            binding.root.postDelayed({
                try {
                    setLogsLabelColorByPosition()
                } catch (e: Exception) {
                    // 如果失败，尝试再次执行
                    setLogsLabelColorByPosition()
                }
            }, 1000)
        }, 1500)
    }

    // This send does not suspend, so it can be called from UI callbacks without a coroutine.
    fun request(request: Request) {
        requests.trySend(request)
    }

    suspend fun updateTraffic(total: Long) {
        withContext(Dispatchers.Main) {
            var size = total.toDouble()
            var unit = 0
            // Example: 1536 bytes divides once to 1.5 with unit 1 and prints as 1.50 KiB, while
            // values under 1024 stay in B.
            while (size >= 1024 && unit < TRAFFIC_UNITS.lastIndex) {
                size /= 1024
                unit++
            }
            binding.root.findViewById<TextView>(R.id.traffic).text = String.format("%.2f %s", size, TRAFFIC_UNITS[unit])
        }
    }

    // 通过位置设置日志标签颜色
    fun setLogsLabelColorByPosition() {
        try {
            // 查找所有 LargeActionLabel
            val largeActionLabels = ArrayList<View>()
            findAllLargeActionLabels(binding.root, largeActionLabels)
            
            Log.d("MainDesign", "找到 ${largeActionLabels.size} 个 LargeActionLabel")
            
            // Labels are collected in depth-first view order, so the index picks a label by its
            // layout position, and any exception here is logged and swallowed rather than thrown.
            if (largeActionLabels.size > 1) {
                Log.d("MainDesign", "设置第四个 LargeActionLabel 为红色")
                setLargeActionLabelTextColorAdvanced(largeActionLabels[2] as LargeActionLabel)
            } else if (largeActionLabels.isNotEmpty()) {
                Log.d("MainDesign", "设置最后一个 LargeActionLabel 为红色")
                setLargeActionLabelTextColorAdvanced(largeActionLabels.last() as LargeActionLabel)
            }
        } catch (e: Exception) {
            Log.e("MainDesign", "通过位置设置日志标签颜色失败", e)
        }
    }

    // 查找所有 LargeActionLabel 视图
    private fun findAllLargeActionLabels(view: View, results: ArrayList<View>) {
        // Recurses depth-first through ViewGroup children, appending matches in child order; a
        // LargeActionLabel is added without searching its own children.
        when (view) {
            is LargeActionLabel -> results.add(view)
            is android.view.ViewGroup -> {
                for (i in 0 until view.childCount) {
                    findAllLargeActionLabels(view.getChildAt(i), results)
                }
            }
        }
    }

    // 查找所有 TextView 视图
    private fun findAllTextViews(view: View, results: ArrayList<View>) {
        // Uses the same depth-first walk as above to collect every TextView in child order.
        when (view) {
            is TextView -> results.add(view)
            is android.view.ViewGroup -> {
                for (i in 0 until view.childCount) {
                    findAllTextViews(view.getChildAt(i), results)
                }
            }
        }
    }

    // 通过子视图设置文字颜色和加粗
    private fun setLargeActionLabelTextColorAdvanced(label: LargeActionLabel) {
        try {
            // Only a label that is a ViewGroup is recolored, and each TextView found inside keeps
            // its current typeface but is switched to bold.
            if (label is android.view.ViewGroup) {
                val textViews = ArrayList<View>()
                findAllTextViews(label, textViews)
                if (textViews.isNotEmpty()) {
                    for (tv in textViews) {
                        if (tv is TextView) {
                            tv.setTextColor(Color.RED)
                            tv.setTypeface(tv.typeface, android.graphics.Typeface.BOLD)
                        }
                    }
                    Log.d("MainDesign", "通过子视图找到 ${textViews.size} 个 TextView 并设置颜色")
                    return
                }
            }
        } catch (e: Exception) {
            Log.e("MainDesign", "设置 LargeActionLabel 文字颜色失败", e)
        }
    }
}
