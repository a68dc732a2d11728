// Stand-in for the outside logging library (com.logging.printer, not served): tagged loggers
// whose lines go to every registered LogAdapter.
package com.logging.printer

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

object Logger {

    // An adapter registered twice still gets each line once
    private val adapters = CopyOnWriteArraySet<LogAdapter>()

    @JvmStatic
    fun addLogAdapter(adapter: LogAdapter) {
        adapters.add(adapter)
    }

    @JvmStatic
    fun tag(tag: String) = Tagged(tag)

    class Tagged(private val tag: String) {
        fun v(message: String) = log(Log.VERBOSE, message)
        fun d(message: String) = log(Log.DEBUG, message)
        fun i(message: String) = log(Log.INFO, message)
        fun w(message: String) = log(Log.WARN, message)
        fun e(message: String, error: Throwable? = null) =
            log(Log.ERROR, if (error == null) message else message + "\n" + Log.getStackTraceString(error))

        private fun log(priority: Int, message: String) = adapters.forEach { it.log(priority, tag, message) }
    }
}
