// Stand-in for Firebase Messaging: the registration token is generated on the device and kept in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.taskOf
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var current: String? = null

    /**
     * Completes at once here, while FCM completes it after contacting its servers.
     */
    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) { current ?: UUID.randomUUID().toString().also { current = it } })

    fun deleteToken(): Task<Void?> = taskOf {
        synchronized(this) { current = null }
        null
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
