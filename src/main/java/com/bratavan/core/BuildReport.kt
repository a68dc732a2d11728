/*
 * Serializable payload carrying a user and a type, plus the app's package name, which is read when
 * the report is built.
 */
package com.bratavan.core

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BuildReport(
    @Expose
    @SerializedName("user")
    private val user: String,
    @Expose
    @SerializedName("type")
    private val type: String,
) {

    @Expose
    @SerializedName("bundle")
    private val bundleId = SingletonApplication.get().applicationContext.packageName

}
