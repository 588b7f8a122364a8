// Stand-in for Firebase Storage: objects are files under the temp (app cache) dir, served as file:// URLs.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.taskOf
import java.io.File

class FirebaseStorage private constructor() {
    val reference get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}

class StorageReference internal constructor(private val path: String) {
    private val file get() = File(System.getProperty("java.io.tmpdir"), "firebase-storage/$path")

    fun child(name: String) = StorageReference(if (path.isEmpty()) name else "$path/$name")

    fun putBytes(bytes: ByteArray): Task<Void?> = taskOf {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        null
    }

    /**
     * Gives a URL even for an object that was never uploaded, while Storage fails with
     * object-not-found.
     */
    val downloadUrl: Task<Uri> get() = Tasks.forResult(Uri.fromFile(file))
}
