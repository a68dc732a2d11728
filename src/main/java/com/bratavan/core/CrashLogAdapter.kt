/*
 * Keeps the most recent log messages in memory, each prefixed with its tag, so they can be dumped
 * as plain text. Messages passed to log() go through the built Printer, whose print adapter stores
 * them. getLogText() reads that same list under the same lock on the adapter instance.
 */
package com.bratavan.core

import app.system.LineSeparator
import com.logging.printer.LogAdapter
import com.logging.printer.PrintAdapter
import com.logging.printer.Printer
import java.util.LinkedList

class CrashLogAdapter : LogAdapter {

    private val maxLines = 60

    private val logLines = LinkedList<String>()

    private val logger =
        Printer.builder().writeAdapter("").defaults().printAdapter(object : PrintAdapter {

            override fun log(priority: Int, tag: String?, message: String) {
                synchronized(this@CrashLogAdapter) {
                    // push adds at the head, so both the list and the text are newest first. When
                    // a 61st entry arrives, the oldest is dropped from the tail.
                    logLines.push("${tag ?: "NO_TAG"}: $message")
                    if (logLines.size > maxLines) logLines.pollLast()
                }
            }
        }).build()

    fun getLogText(): String {
        val builder = StringBuffer()
        synchronized(this) { logLines.forEach { l -> builder.append(l).append(LineSeparator.lineSeparator) } }
        return builder.toString()
    }

    override fun log(priority: Int, tag: String?, message: String) {
        this.logger.log(priority, tag, message)
    }

    companion object {
        val instance by lazy { CrashLogAdapter() }
    }
}
