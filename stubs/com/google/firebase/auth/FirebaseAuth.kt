// Stand-in for Firebase Auth (not served here): signs in one local user, who keeps one uid for the
// life of the process.
package com.google.firebase.auth

import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class FirebaseAuth private constructor() {

    private val user by lazy { FirebaseUser(UUID.randomUUID().toString()) }

    fun signInAnonymously(): FirebaseUser = user

    companion object {
        private val auth = FirebaseAuth()

        @JvmStatic
        fun getInstance() = auth
    }
}
