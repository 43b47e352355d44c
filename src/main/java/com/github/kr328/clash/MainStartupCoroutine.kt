/*
 * Runs the two activity loaders one after the other, then creates the floating chat button.
 */
package com.github.kr328.clash

class MainStartupCoroutine(private val activity: MainActivity) {
    suspend fun invoke() {
        println("异步加载配置...")
        activity.aliyunCoroutine()

        activity.aliyunCoroutinegithub()

        activity.createFloatingChatButton()
    }
}
