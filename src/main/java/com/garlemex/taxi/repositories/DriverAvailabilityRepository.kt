package com.garlemex.taxi.repositories

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import kotlinx.coroutines.tasks.await

/** Conductor disponible (buscando pasajeros) en "drivers_available", con su ubicación. */
class DriverAvailabilityRepository {
    private val auth = FirebaseAuth.getInstance()
    private val available = FirebaseFirestore.getInstance().collection("drivers_available")

    private fun myDoc() = available.document(auth.currentUser?.uid ?: error("No hay sesión iniciada"))

    suspend fun createAvailableDriver(location: GeoPoint) {
        myDoc().set(mapOf("location" to location, "updatedAt" to FieldValue.serverTimestamp())).await()
    }

    suspend fun removeAvailableDriver() {
        myDoc().delete().await()
    }

    suspend fun updateDriverLocation(location: GeoPoint) {
        myDoc().update(mapOf("location" to location, "updatedAt" to FieldValue.serverTimestamp())).await()
    }
}
