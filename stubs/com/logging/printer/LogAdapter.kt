// Stand-in for the outside logging library (com.logging.printer, not served): where log lines go.
package com.logging.printer

import android.util.Log

/** Receives every line logged through [Logger]. */
interface LogAdapter {
    fun log(priority: Int, tag: String?, message: String)
}

/** Writes one formatted line out. */
interface PrintAdapter {
    fun log(priority: Int, tag: String?, message: String)
}

/** Hands the log to android.util.Log. */
class AndroidLogAdapter : LogAdapter {
    private val printer = Printer.builder().defaults().build()

    override fun log(priority: Int, tag: String?, message: String) = printer.log(priority, tag, message)
}
