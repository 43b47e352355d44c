/*
 * Returns the Boolean from the activity's downloadFileToTarget for url.
 */
package com.github.kr328.clash

class DownloadFileSuccess(private val activity: MainActivity, private val url: String) {
    fun invoke(): Boolean {
        return activity.downloadFileToTarget(url)
    }
}
