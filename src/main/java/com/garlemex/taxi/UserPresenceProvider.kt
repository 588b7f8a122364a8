package com.garlemex.taxi

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/** Presencia del usuario en Firestore. */
object UserPresenceProvider {
    // Antes de cerrar sesión: fuera de línea y, si era conductor, ya no disponible.
    suspend fun setOfflineOnSignOut() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        db.collection("users").document(uid)
            .set(mapOf("online" to false, "lastSeen" to FieldValue.serverTimestamp()), SetOptions.merge()).await()
        db.collection("drivers_available").document(uid).delete().await()
    }
}
