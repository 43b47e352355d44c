package com.github.kr328.clash.util

import com.github.kr328.clash.core.Clash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Calls into the engine run off the main thread.
suspend fun <T> withClash(block: suspend Clash.() -> T): T = withContext(Dispatchers.IO) { Clash.block() }
