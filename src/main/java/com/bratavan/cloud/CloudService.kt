package com.bratavan.cloud

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class CloudService private constructor() {

    // The signed-in user; the first one to ask signs the user in
    val user: Promise<FirebaseUser, Exception, Unit> by lazy {
        DeferredObject<FirebaseUser, Exception, Unit>().resolve(FirebaseAuth.getInstance().signInAnonymously()).promise()
    }

    companion object {
        val instance by lazy { CloudService() }
    }
}
