package com.bratavan.scan

import com.bratavan.core.ConfigLoader
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The "Scan" section of config.json.
 */
class ScanSettings2 {
    @Expose
    @SerializedName("demoEnabled")
    val demoEnabled: Boolean = false

    /**
     * Scans allowed without online activation; 0 asks the dashboard.
     */
    @Expose
    @SerializedName("freeScanLimit")
    val freeScanLimit: Int = 0

    companion object {
        private val instance by lazy { ConfigLoader.get("Scan", ScanSettings2::class.java) }

        fun get(): ScanSettings2 = instance
    }
}
