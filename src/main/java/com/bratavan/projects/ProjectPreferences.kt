/*
 * Opens the app-private shared preferences file named Projects on each call.
 */
package com.bratavan.projects

import android.content.Context
import android.content.SharedPreferences

object ProjectPreferences {
    fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("Projects", Context.MODE_PRIVATE)
}
