package com.garlemex.taxi.repositories

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import kotlinx.coroutines.tasks.await
import kotlin.random.Random

/** Solicitudes del pasajero en "ride_requests". */
class RideRequestRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val requests = db.collection("ride_requests")

    // Crea la solicitud en "searching" con un PIN de 4 dígitos para iniciar el viaje; devuelve su id.
    suspend fun createRideRequest(
        originLat: Double,
        originLng: Double,
        originAddress: String,
        destLat: Double,
        destLng: Double,
        destAddress: String,
        distance: Double,
        duration: Double,
        price: Double,
        rideType: String,
        paymentMethod: String,
    ): Result<String> = runCatching {
        val uid = auth.currentUser?.uid ?: error("No hay sesión iniciada")
        val user = db.collection("users").document(uid).get().await()
        requests.add(
            mapOf(
                "userId" to uid,
                "userName" to "${user.getString("firstName").orEmpty()} ${user.getString("lastName").orEmpty()}".trim(),
                "userPhotoUrl" to user.getString("photoUrl").orEmpty(),
                "origin" to GeoPoint(originLat, originLng),
                "originAddress" to originAddress,
                "destination" to GeoPoint(destLat, destLng),
                "destinationAddress" to destAddress,
                "distance" to distance,
                "duration" to duration,
                "price" to price,
                "rideType" to rideType,
                "paymentMethod" to paymentMethod,
                "status" to "searching",
                "pin" to "%04d".format(Random.nextInt(10_000)),
                "pinAttempts" to 0,
                "createdAt" to FieldValue.serverTimestamp(),
            ),
        ).await().id
    }

    suspend fun cancelRideRequest(rideId: String): Result<Unit> = runCatching {
        requests.document(rideId).update(mapOf("status" to "cancelled")).await()
    }
}
