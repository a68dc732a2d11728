/*
 * Parses the bundled config.json once, when the object is first used, and hands out its top-level
 * sections as typed objects.
 */
package com.bratavan.core

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader

object ConfigLoader {
    private val gson = Gson()

    private val data = run {
        val stream = AssetReader.openAsset("config.json")
        val o = JsonParser.parseReader(InputStreamReader(stream, "UTF-8")) as JsonObject
        stream.close()
        o
    }

    fun <T> get(key: String, classOfT: Class<T>): T {
        // A missing key is deserialized from an empty object instead of failing.
        val j = if (data.has(key)) data.get(key) else JsonObject()
        return gson.fromJson<T>(j, classOfT)
    }

    fun getAppName() : String {
        val ctx = SingletonApplication.instance!!
        val full = ctx.packageName
        val parts = full.split(".")
        // Example: "com.example.shop" gives "shop". A name with fewer than three dot-separated
        // parts is returned whole.
        return if (parts.size >= 3) parts[2] else full
    }
}
