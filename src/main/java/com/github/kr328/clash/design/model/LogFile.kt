/*
 * Wraps a log file and shows the file's own name.
 */
package com.github.kr328.clash.design.model

import java.io.File

data class LogFile(val file: File) {
    val fileName: String
        get() = file.name
}
