package com.bratavan.core

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

/** The app's texts, looked up by key in the string table; an unknown key is shown as it is. */
object Strings {

    private val table: Map<String, String> by lazy {
        AssetReader.openAsset("strings.json").use {
            Gson().fromJson<Map<String, String>>(InputStreamReader(it, "UTF-8"),
                object : TypeToken<Map<String, String>>() {}.type)
        }
    }

    operator fun get(key: String): String = table[key] ?: key
}

object Translator {
    fun translate(text: String) = Strings[text]
}
