package com.garlemex.taxi.repositories

import com.garlemex.taxi.models.DriverRideRequest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/** Solicitudes de pasajeros sin conductor y su aceptación. */
class DriverRideRequestRepository {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val requests = db.collection("ride_requests")

    fun getActiveRideRequests(): Flow<List<DriverRideRequest>> = callbackFlow {
        val registration = requests.whereEqualTo("status", "searching").addSnapshotListener { snapshot, _ ->
            trySend(snapshot?.map { it.toActiveRide().toDriverRequest() }.orEmpty())
        }
        awaitClose { registration.remove() }
    }

    // Toma la solicitud si sigue libre; el id del viaje es el de la solicitud.
    suspend fun acceptRideRequest(requestId: String): Result<String> = runCatching {
        val uid = auth.currentUser?.uid ?: error("No hay sesión iniciada")
        val ref = requests.document(requestId)
        if (ref.get().await().getString("status") != "searching") error("Otro conductor ya tomó este viaje")
        val user = db.collection("users").document(uid).get().await()
        val vehicle = db.collection("drivers").document(uid).get().await()
        val busy = requests.whereEqualTo("driverId", uid).whereIn("status", OPEN_RIDE_STATUSES).get().await().documents.isNotEmpty()
        ref.update(
            mapOf(
                "status" to "accepted",
                "driverId" to uid,
                "driverName" to "${user.getString("firstName").orEmpty()} ${user.getString("lastName").orEmpty()}".trim(),
                "driverPhotoUrl" to user.getString("photoUrl").orEmpty(),
                "driverPhone" to user.getString("number").orEmpty(),
                "vehiclePlate" to vehicle.getString("licensePlate").orEmpty(),
                "vehicleDescription" to "${vehicle.getString("vehicleBrand").orEmpty()} ${vehicle.getString("vehicleModel").orEmpty()}".trim(),
                "driverOnOtherTrip" to busy,
                "driverLocation" to db.collection("drivers_available").document(uid).get().await().getGeoPoint("location"),
                "acceptedAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
        requestId
    }
}
