// Stand-in for Firebase's FirebaseApiNotAvailableException (Firebase is not served here): the failure that
// says Google Play services are missing. The local sign-in stand-in never raises it.
package com.google.firebase

class FirebaseApiNotAvailableException(message: String) : Exception(message)
