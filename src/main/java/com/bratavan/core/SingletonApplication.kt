package com.bratavan.core

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.logging.printer.Logger
import io.sentry.Sentry

class SingletonApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Logger.addLogAdapter(CrashLogAdapter.instance)
        // No DSN is configured: Sentry keeps its events to itself
        Sentry.init()
    }

    companion object {

        var instance: SingletonApplication? = null
            private set

        fun get() = instance!!

        /** The app's one Volley queue. */
        val Queue: RequestQueue by lazy { Volley.newRequestQueue(get()) }
    }
}
