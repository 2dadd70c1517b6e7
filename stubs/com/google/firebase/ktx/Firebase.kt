// Stand-in for the Firebase Kotlin extensions (not served as a usable artifact): only the members the app calls.
package com.google.firebase.ktx

object Firebase
