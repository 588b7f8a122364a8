package com.garlemex.taxi.models

/** Solicitud de viaje tal como la ve el conductor (documento de "ride_requests"). */
data class DriverRideRequest(
    val requestId: String = "",
    val userName: String = "",
    val userPhotoUrl: String = "",
    val originLatitude: Double = 0.0,
    val originLongitude: Double = 0.0,
    val originAddress: String = "",
    val destinationLatitude: Double = 0.0,
    val destinationLongitude: Double = 0.0,
    val destinationAddress: String = "",
    val price: Double = 0.0,
    val paymentMethod: String = "",
)
