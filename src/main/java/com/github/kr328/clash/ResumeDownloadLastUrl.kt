/*
 * Runs downloadFileToTarget for the URL on Dispatchers.IO and returns its result.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadLastUrl(activity: MainActivity, lastUrl: String) = withContext(Dispatchers.IO) { activity.downloadFileToTarget(lastUrl) }
