/*
 * Passes the URL to downloadFileToTarget and returns its Boolean result unchanged.
 */
package com.github.kr328.clash

// 下载订阅到配置文件
suspend fun MainActivity.downloadLastSubscription(url: String): Boolean {
    return downloadFileToTarget(url)
}
