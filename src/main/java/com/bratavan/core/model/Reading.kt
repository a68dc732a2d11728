/*
 * Keeps three doubles and writes them to and reads them from a three-element JSON array such as
 * [50.0, 10.0, -5.0] through its Gson adapter.
 */
package com.bratavan.core.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Three channel values of one colour space; written as a JSON array.
 */
class Reading(val a: Double, val b: Double, val c: Double) {

    class Adapter : TypeAdapter<Reading>() {
        override fun write(out: JsonWriter, value: Reading?) {
            // A null Reading is written as JSON null rather than an array.
            if (value == null) {
                out.nullValue()
                return
            }
            out.beginArray().value(value.a).value(value.b).value(value.c).endArray()
        }

        /**
         * Exactly three numbers are expected. With fewer, nextDouble throws, and with more,
         * endArray throws.
         */
        override fun read(reader: JsonReader): Reading {
            reader.beginArray()
            val reading = Reading(reader.nextDouble(), reader.nextDouble(), reader.nextDouble())
            reader.endArray()
            return reading
        }
    }
}
