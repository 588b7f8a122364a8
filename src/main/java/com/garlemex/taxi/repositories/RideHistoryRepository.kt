package com.garlemex.taxi.repositories

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

data class RideHistoryItem(
    val id: String,
    val collection: String,
    val status: String,
    val createdAt: Long,
    val origin: String,
    val destination: String,
    val fare: Double,
    // Estrellas que el conductor dio al pasajero / que el pasajero dio al conductor
    val ratingByDriver: Int? = null,
    val ratingByPassenger: Int? = null,
)

/** Historial de viajes terminados o cancelados, con archivo, borrado y calificación. */
class RideHistoryRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val rides = db.collection("ride_requests")

    suspend fun getHistory(uid: String, isDriver: Boolean): List<RideHistoryItem> =
        rides.whereEqualTo(if (isDriver) "driverId" else "userId", uid)
            .whereIn("status", listOf("completed", "cancelled")).get().await()
            .filter { it.getBoolean(if (isDriver) "archivedByDriver" else "archivedByPassenger") != true }
            .map {
                RideHistoryItem(
                    id = it.id,
                    collection = "ride_requests",
                    status = it.getString("status").orEmpty(),
                    createdAt = it.getTimestamp("createdAt")?.toDate()?.time ?: 0L,
                    origin = it.getString("originAddress").orEmpty(),
                    destination = it.getString("destinationAddress").orEmpty(),
                    fare = it.getDouble("price") ?: 0.0,
                    ratingByDriver = it.getLong("ratingByDriver")?.toInt(),
                    ratingByPassenger = it.getLong("ratingByPassenger")?.toInt(),
                )
            }
            .sortedByDescending { it.createdAt }

    // Archivar oculta el viaje solo para quien lo archiva.
    suspend fun archiveRide(collection: String, id: String): Result<Unit> = runCatching {
        val ref = db.collection(collection).document(id)
        val byDriver = ref.get().await().getString("driverId") == auth.currentUser?.uid
        ref.update(mapOf((if (byDriver) "archivedByDriver" else "archivedByPassenger") to true)).await()
    }

    suspend fun deleteRide(collection: String, id: String): Result<Unit> = runCatching {
        db.collection(collection).document(id).delete().await()
    }

    // El conductor califica al pasajero y el pasajero al conductor.
    suspend fun rate(rideId: String, stars: Int) {
        val ref = rides.document(rideId)
        val byDriver = ref.get().await().getString("driverId") == auth.currentUser?.uid
        ref.update(mapOf((if (byDriver) "ratingByDriver" else "ratingByPassenger") to stars)).await()
    }
}
