// Stands in for Firebase Authentication: anonymous sign-in kept in memory. signInAnonymously gives the
// signed-in user's id (a new random one after a sign-out), as a completed Task.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var uid: String? = null
        private set

    fun signInAnonymously(): Task<String> {
        val id = uid ?: UUID.randomUUID().toString()
        uid = id
        return Tasks.forResult(id)
    }

    fun signOut() {
        uid = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}
