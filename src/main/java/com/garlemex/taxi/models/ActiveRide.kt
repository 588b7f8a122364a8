package com.garlemex.taxi.models

import com.google.firebase.firestore.GeoPoint

/**
 * Viaje aceptado, visto por pasajero y conductor: el mismo documento de "ride_requests".
 * status: searching, accepted, arrived, in_progress, completed o cancelled.
 */
data class ActiveRide(
    val rideId: String = "",
    val status: String = "",
    val userName: String = "",
    val userPhotoUrl: String = "",
    val driverName: String = "",
    val driverPhotoUrl: String = "",
    val driverPhone: String = "",
    val vehiclePlate: String = "",
    val vehicleDescription: String = "",
    val driverOnOtherTrip: Boolean = false,
    val driverLocation: GeoPoint? = null,
    // Punto de recojo del pasajero
    val clientLocation: GeoPoint? = null,
    val destinationLocation: GeoPoint? = null,
    val originAddress: String = "",
    val destinationAddress: String = "",
    val fare: Double = 0.0,
    val paymentMethod: String = "",
) {
    fun toDriverRequest() = DriverRideRequest(
        requestId = rideId,
        userName = userName,
        userPhotoUrl = userPhotoUrl,
        originLatitude = clientLocation?.latitude ?: 0.0,
        originLongitude = clientLocation?.longitude ?: 0.0,
        originAddress = originAddress,
        destinationLatitude = destinationLocation?.latitude ?: 0.0,
        destinationLongitude = destinationLocation?.longitude ?: 0.0,
        destinationAddress = destinationAddress,
        price = fare,
        paymentMethod = paymentMethod,
    )
}
