/*
 * Names a GATT characteristic by UUID and caches the values read from it in SharedPreferences.
 * Each value is keyed by device address and UUID and stored with its write time, so a value read
 * within the cache window can be reused.
 */
package com.bratavan.scan.device.ble

import android.content.Context
import android.util.Base64
import java.util.Date
import java.util.UUID

/**
 * A GATT characteristic of a service. A read value is kept per device address for
 * [cacheSeconds]; 0 means it is never cached.
 */
class CharacteristicRef(uuid: String, val serviceUuid: UUID, private val cacheSeconds: Int) {
    val uuid: UUID = UUID.fromString(uuid)

    fun getCached(context: Context, address: String): ByteArray? {
        if (cacheSeconds == 0) return null

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val time = prefs.getLong("$address/$uuid/time", 0)

        // A missing time reads as 0 and so counts as expired; with 60 seconds, a value written at
        // T is used until just before T + 60000 ms.
        if (time + cacheSeconds * 1000L <= Date().time) return null

        return prefs.getString("$address/$uuid", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
    }

    fun storeCached(context: Context, address: String, data: ByteArray) {
        if (cacheSeconds == 0) return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("$address/$uuid", Base64.encodeToString(data, Base64.NO_WRAP))
            .putLong("$address/$uuid/time", Date().time)
            .apply()
    }

    companion object {
        private const val PREFS = "characteristics"
    }
}
