/*
 * Runs both activity coroutines in sequence; the second starts after the first returns.
 */
package com.github.kr328.clash

suspend fun startOnCreateTasks(activity: MainActivity) {
    activity.aliyunCoroutine()
    activity.aliyunCoroutinegithub()
}
