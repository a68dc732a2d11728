package com.bratavan.core

import com.bratavan.cloud.CloudService
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

class DatabaseHolder private constructor() {

    // The signed-in user, from CloudService
    val userPromise get() = CloudService.instance.user

    // Root reference of the cloud database
    fun root(): DatabaseReference = FirebaseDatabase.getInstance().reference

    companion object {
        val instance by lazy { DatabaseHolder() }

        // Lists that follow the database and still wait for their first data
        internal var loading = 0

        // Ready once no list is waiting for its first data
        fun isReady() = loading == 0
    }
}
