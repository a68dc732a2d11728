/*
 * Returns the app's private SharedPreferences file named Scan, fetched again on each call.
 */
package com.bratavan.scan

import android.content.Context
import android.content.SharedPreferences
import com.bratavan.core.SingletonApplication

/**
 * The scanner's stored preferences.
 */
object ScanPrefs {
    fun get(): SharedPreferences =
        SingletonApplication.get().getSharedPreferences("Scan", Context.MODE_PRIVATE)
}
