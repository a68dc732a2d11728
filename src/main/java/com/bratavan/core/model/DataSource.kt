/*
 * Lists the sample sources, gives each a display name, and maps each one to and from its numeric
 * code in JSON through the Gson adapter.
 */
package com.bratavan.core.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Where a sample came from; uploads carry the numeric code.
 */
enum class DataSource(val code: Int) {
    Demo(0),
    NixMini(1),
    NixPro(2);

    fun displayName() = when (this) {
        Demo -> "Demo"
        NixMini -> "Nix Mini"
        NixPro -> "Nix Pro"
    }

    class Adapter : TypeAdapter<DataSource>() {
        override fun write(out: JsonWriter, value: DataSource?) {
            // Written as the bare number, e.g. NixPro becomes 2.
            if (value == null) out.nullValue() else out.value(value.code)
        }

        override fun read(reader: JsonReader): DataSource {
            val code = reader.nextInt()
            // A code that matches no entry, e.g. 3, makes first throw NoSuchElementException.
            return values().first { it.code == code }
        }
    }
}
