/*
 * Builds a flat JSON-ready snapshot of one colour match, copying the observed, ambient and matched
 * measurements, source and serial number from the match's sample and card, plus the app package,
 * user id, delta E and the card's collection. Serialization goes through the shared gson instance,
 * so only the @Expose fields appear, under their @SerializedName keys. Missing parts of the match
 * become null measurements or empty strings.
 */
package com.bratavan.scan

import com.bratavan.core.DateAdapter
import com.bratavan.core.SingletonApplication
import com.bratavan.core.model.DataSource
import com.bratavan.core.model.Measurement
import com.bratavan.core.model.Reading
import com.bratavan.deck.card.CardCatalog
import com.bratavan.deck.model.DeckMatch
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

class ScanRecord {

    companion object {
        val gson: Gson = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Date::class.java, DateAdapter())
            .registerTypeAdapter(DataSource::class.java, DataSource.Adapter())
            .registerTypeAdapter(Reading::class.java, Reading.Adapter())
            .create()
    }

    constructor(match: DeckMatch, auth: FirebaseUser?, saved: Boolean) {
        this.observation = match.sample?.observation
        this.ambient = match.sample?.ambient
        this.match = match.card?.measurement
        this.source = match.sample?.source
        this.bundle = SingletonApplication.get().applicationContext.packageName
        // With no signed-in user the record carries an empty user id rather than null.
        this.user = auth?.uid ?: ""
        this.code = match.card?.code ?: ""
        this.deltae = match.deltae()
        this.serialNumber = match.sample?.serialNumber ?: ""
        this.saved = saved
        (match.card?.let { CardCatalog.find(it.cardId) }).let {
            // When the match has no card, or CardCatalog.find returns null for its cardId, both
            // collection and collectionCode become empty strings.
            this.collection = it?.collection ?: ""
            this.collectionCode = it?.collectionCode ?: ""
        }
    }

    @Expose
    @SerializedName("observation")
    private val observation: Measurement?
    @Expose
    @SerializedName("ambient")
    private val ambient: Measurement?
    @Expose
    @SerializedName("match")
    private val match: Measurement?
    @Expose
    @SerializedName("source")
    private val source: DataSource?
    @Expose
    @SerializedName("bundle")
    private val bundle: String
    @Expose
    @SerializedName("user")
    private val user: String
    @Expose
    @SerializedName("code")
    private val code: String
    @Expose
    @SerializedName("deltae")
    private val deltae: Double?
    @Expose
    @SerializedName("serialNumber")
    private val serialNumber: String
    @Expose
    @SerializedName("saved")
    private val saved: Boolean
    @Expose
    @SerializedName("collection")
    private val collection: String
    @Expose
    @SerializedName("collectionCode")
    private val collectionCode: String
}
