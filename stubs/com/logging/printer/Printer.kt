// Stand-in for the outside logging library (com.logging.printer, not served): splits a message
// into lines and writes each through its PrintAdapter.
package com.logging.printer

import android.util.Log

class Printer private constructor(private val prefix: String, private val out: PrintAdapter) {

    fun log(priority: Int, tag: String?, message: String) =
        message.removeSuffix("\n").lines().forEach { out.log(priority, tag, prefix + it) }

    class Builder {
        private var prefix = ""
        private var out: PrintAdapter? = null

        /** Text put before every line. */
        fun writeAdapter(prefix: String) = apply { this.prefix = prefix }

        /** Lines go to android.util.Log unless a PrintAdapter is given. */
        fun defaults() = apply {
            out = out ?: object : PrintAdapter {
                override fun log(priority: Int, tag: String?, message: String) {
                    Log.println(priority, tag ?: "NO_TAG", message)
                }
            }
        }

        fun printAdapter(adapter: PrintAdapter) = apply { out = adapter }

        fun build() = Printer(prefix, out!!)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
