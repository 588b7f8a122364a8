// Stand-in for Firebase core: the base exception, Timestamp and a helper for completed Tasks.
package com.google.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

open class FirebaseException(message: String) : Exception(message)

/**
 * Unlike Firebase, nanoseconds outside 0 to 999,999,999 are accepted, not rejected.
 */
data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    fun toDate() = Date(seconds * 1000 + nanoseconds / 1_000_000)

    companion object {
        @JvmStatic
        fun now(): Timestamp = System.currentTimeMillis().let { Timestamp(it / 1000, (it % 1000).toInt() * 1_000_000) }
    }
}

// Runs block now and returns its outcome as a completed Task.
internal inline fun <T> taskOf(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }
