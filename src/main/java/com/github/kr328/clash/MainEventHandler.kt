/*
 * Maps BaseActivity events to MainActivity refreshes: when the activity starts or resumes it
 * forces a status refresh, when the service is recreated or Clash stops it calls fetch, and it
 * ignores other events.
 */
package com.github.kr328.clash

import android.util.Log
import com.github.kr328.clash.design.MainDesign

/**
 * 处理 MainActivity 中的事件。
 * 作为顶层函数，负责分发不同类型的事件到对应的处理逻辑。
 */
suspend fun handleMainEvent(activity: MainActivity, design: MainDesign, event: BaseActivity.Event) {

    when (event) {
        BaseActivity.Event.ACTIVITY_START, BaseActivity.Event.ACTIVITY_RESUME -> {
            // 应用回到前台时强制刷新状态
            Log.d("MainActivity", "应用回到前台，强制刷新状态")
            activity.forceRefreshClashStatus(design)
        }
        BaseActivity.Event.SERVICE_RECREATED, BaseActivity.Event.CLASH_STOPPED -> {
            Log.d("MainActivity", "收到Clash状态变化事件")
            activity.fetch(design)
        }
        else -> Unit
    }
}
