package com.garlemex.taxi.repositories

import com.garlemex.taxi.models.ActiveRide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.tasks.await

internal val OPEN_RIDE_STATUSES = listOf("accepted", "arrived", "in_progress")
private const val MAX_PIN_ATTEMPTS = 3

internal fun DocumentSnapshot.toActiveRide() = ActiveRide(
    rideId = id,
    status = getString("status").orEmpty(),
    userName = getString("userName").orEmpty(),
    userPhotoUrl = getString("userPhotoUrl").orEmpty(),
    driverName = getString("driverName").orEmpty(),
    driverPhotoUrl = getString("driverPhotoUrl").orEmpty(),
    driverPhone = getString("driverPhone").orEmpty(),
    vehiclePlate = getString("vehiclePlate").orEmpty(),
    vehicleDescription = getString("vehicleDescription").orEmpty(),
    driverOnOtherTrip = getBoolean("driverOnOtherTrip") == true,
    driverLocation = getGeoPoint("driverLocation"),
    clientLocation = getGeoPoint("origin"),
    destinationLocation = getGeoPoint("destination"),
    originAddress = getString("originAddress").orEmpty(),
    destinationAddress = getString("destinationAddress").orEmpty(),
    fare = getDouble("price") ?: 0.0,
    paymentMethod = getString("paymentMethod").orEmpty(),
)

/** Viajes aceptados ("ride_requests" con conductor): seguimiento, PIN, avance y ubicación. */
class ActiveRideRepository {
    private val auth = FirebaseAuth.getInstance()
    private val rides = FirebaseFirestore.getInstance().collection("ride_requests")

    fun getActiveRide(rideId: String): Flow<ActiveRide?> = callbackFlow {
        val registration = rides.document(rideId).addSnapshotListener { snapshot, _ ->
            trySend(snapshot?.takeIf { it.exists() }?.toActiveRide())
        }
        awaitClose { registration.remove() }
    }

    // Para el pasajero: null mientras ningún conductor tiene la solicitud.
    fun getActiveRideByRequestId(requestId: String) = getActiveRide(requestId).map { ride -> ride?.takeIf { it.status != "searching" } }

    suspend fun findOpenRidesForDriver(uid: String): List<ActiveRide> =
        rides.whereEqualTo("driverId", uid).whereIn("status", OPEN_RIDE_STATUSES).get().await().map { it.toActiveRide() }

    // El conductor suelta el viaje: la solicitud vuelve a "searching" para que otro conductor la tome.
    suspend fun cancelRide(rideId: String): Result<Unit> = runCatching {
        rides.document(rideId).update(
            listOf(
                "driverId", "driverName", "driverPhotoUrl", "driverPhone", "vehiclePlate", "vehicleDescription",
                "driverOnOtherTrip", "driverLocation",
            ).associateWith { FieldValue.delete() } + mapOf("status" to "searching", "pinAttempts" to 0),
        ).await()
        clearOtherTrip()
    }

    suspend fun advanceRide(rideId: String, nextStatus: String): Result<Unit> = runCatching {
        rides.document(rideId).update(mapOf("status" to nextStatus)).await()
        if (nextStatus == "completed") clearOtherTrip()
    }

    // PIN que el pasajero dicta al conductor al subir.
    suspend fun getStartPin(rideId: String): String? = rides.document(rideId).get().await().getString("pin")

    // Compara con el PIN del pasajero; first = correcto, second = intentos que quedan.
    suspend fun verifyStartPin(rideId: String, pin: String): Result<Pair<Boolean, Int>> = runCatching {
        val ref = rides.document(rideId)
        val doc = ref.get().await()
        val attempts = (doc.getLong("pinAttempts") ?: 0L).toInt()
        when {
            attempts >= MAX_PIN_ATTEMPTS -> false to 0
            pin == doc.getString("pin") -> true to MAX_PIN_ATTEMPTS - attempts
            else -> {
                ref.update(mapOf("pinAttempts" to attempts + 1)).await()
                false to MAX_PIN_ATTEMPTS - attempts - 1
            }
        }
    }

    suspend fun updateDriverLocation(rideId: String, location: GeoPoint) {
        rides.document(rideId).update(mapOf("driverLocation" to location)).await()
    }

    suspend fun updateRouteGeometry(rideId: String, geometry: String) {
        rides.document(rideId).update(mapOf("routeGeometry" to geometry)).await()
    }

    // Terminado o soltado el viaje en curso, los viajes en cola del conductor ya no esperan a otro.
    private suspend fun clearOtherTrip() {
        val uid = auth.currentUser?.uid ?: return
        rides.whereEqualTo("driverId", uid).whereEqualTo("driverOnOtherTrip", true).get().await()
            .forEach { it.reference.update(mapOf("driverOnOtherTrip" to false)).await() }
    }
}
