/*
 * Loads the "Core" section of the bundled config into a lazy singleton and checks, at most once a
 * week, whether this build is authorized by a remote endpoint. authorize() reads two values from
 * the private "Core" preferences: a block flag and the time of the last successful check. It
 * returns a deferred that resolves at once while that success is recent, and otherwise settles
 * only after the request finishes. Each outcome is written to preferences before the deferred
 * settles.
 */
package com.bratavan.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.android.volley.Request
import com.android.volley.Response
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Collections
import java.util.Date

class AppConfiguration private constructor() {

    @Expose
    @SerializedName("Production")
    var production: Boolean = false

    @Expose
    @SerializedName("Languages")
    private val languages: List<String> = Collections.emptyList()

    @Expose
    @SerializedName("Info")
    private val info: Map<String, Any> = Collections.emptyMap()

    companion object {

        // Parsed from the config only on first access.
        val instance by lazy { ConfigLoader.get("Core", AppConfiguration::class.java) }

        fun SharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences("Core", Context.MODE_PRIVATE)

        fun authorize(): Done {
            val deferred = Deferred<Unit, Unit>()
            val context = SingletonApplication.get().applicationContext
            val prefs = SharedPreferences(context)
            val b = prefs.getBoolean("b", false)
            // Defaults to 0, so the very first call always goes to the network.
            val la = prefs.getLong("la", 0)
            val now = Date().time
            // A successful check stays valid for a week
            if (la + 1000 * 60 * 60 * 24 * 7 > now && la <= now)
                return deferred.resolve(Unit)

            val packageName = context.packageName ?: ""
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            val url = Uri.parse("https://dashboard.vendor.example/api/authorize-build").buildUpon()
                .appendQueryParameter("b", packageName)
                .appendQueryParameter("v", packageInfo.versionCode.toString())
                .build()
                .toString()
            val request = ApiRequest(Request.Method.GET, url, null, Void::class.java, Response.Listener {
                // A success lifts any block and starts the week again from now.
                prefs.edit().remove("b").putLong("la", now).commit()
                deferred.resolve(Unit)
            }, { error ->
                val message = error.message
                // Once blocked, every failed check keeps the build blocked
                if (!b)
                    // Before any block, only an error message containing "not authorized" blocks
                    // the build. Other failures, such as network errors, resolve so the app keeps
                    // running.
                    if (message?.contains("not authorized") == true) {
                        prefs.edit().putBoolean("b", true).remove("la").commit()
                        deferred.reject(Unit)
                    } else
                        deferred.resolve(Unit)
                else {
                    prefs.edit().putBoolean("b", true).remove("la").commit()
                    deferred.reject(Unit)
                }
            })
            SingletonApplication.Queue.add(request)
            return deferred
        }
    }
}
