/*
 * Turns Date values into JSON text and back as a Gson adapter, using one fixed pattern with
 * millisecond precision in UTC.
 */
package com.bratavan.core

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Dates as ISO 8601 text in UTC. */
class DateAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * A new formatter is made on each call because SimpleDateFormat holds mutable state. Locale.US
     * keeps the digits ASCII on any device locale.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext) =
        JsonPrimitive(format().format(src))

    /**
     * Text in any other shape makes parse throw a ParseException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date =
        format().parse(json.asString)!!
}
