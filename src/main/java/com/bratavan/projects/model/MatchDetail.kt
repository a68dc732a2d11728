/*
 * Turns a deck match into JSON and back, using a Gson that knows the app's formats for dates, data
 * sources and readings.
 */
package com.bratavan.projects.model

import com.bratavan.core.DateAdapter
import com.bratavan.core.model.DataSource
import com.bratavan.core.model.Reading
import com.bratavan.deck.model.DeckMatch
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date

/**
 * The content of a COLOR project item: a deck match, stored as JSON.
 */
class MatchDetail(val match: DeckMatch) {

    fun toJson(): String = gson.toJson(match)

    companion object {
        // Without these adapters, Reading would be written as an object with a, b and c rather
        // than an array, and DataSource by its name rather than its code.
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateAdapter())
            .registerTypeAdapter(DataSource::class.java, DataSource.Adapter())
            .registerTypeAdapter(Reading::class.java, Reading.Adapter())
            .create()

        fun fromJson(json: String) = MatchDetail(gson.fromJson(json, DeckMatch::class.java))
    }
}
