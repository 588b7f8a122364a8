/*
 * Turns a chosen route into a ride request. It resolves readable names for both ends, estimates
 * the fare and asks the repository to create the request. Each result is written into the caller's
 * Compose state, so the screen either moves from ride options to driver search or shows an error.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.repositories.RideRequestRepository
import com.mapbox.geojson.Point
import okhttp3.OkHttpClient

suspend fun requestRide(
    context: Context,
    httpClient: OkHttpClient,
    mapboxToken: String,
    origin: Point,
    destination: Point,
    distance: Double,
    duration: Double,
    rideRequestRepository: RideRequestRepository,
    rideType: String,
    originAddress: MutableState<String>,
    destinationAddress: MutableState<String>,
    estimatedPrice: MutableState<Double>,
    selectedPaymentMethod: MutableState<String>,
    currentRideRequestId: MutableState<String?>,
    isSearchingDriver: MutableState<Boolean>,
    isRideOptionsVisible: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    try {
        val address = readableAddress(context, httpClient, mapboxToken, origin)
        // A null lookup falls back to a fixed label, so the request always carries some address
        // text.
        originAddress.value = address ?: "Punto de recojo en el mapa"

        val destAddress = readableAddress(context, httpClient, mapboxToken, destination)
        destinationAddress.value = destAddress ?: "Destino en el mapa"

        // Dividing by 1000 and 60 treats distance as metres and duration as seconds.
        val distanceKm = distance / 1000.0
        val durationMin = duration / 60.0
        // Base 2.5 + 1.0 per km + 0.1 per minute, at least 4.0, rounded to one decimal
        val fareIntu = kotlin.math.max(4.0, 2.5 + 1.0 * distanceKm + 0.1 * durationMin)
        // For example, 5000 m in 600 s gives 2.5 + 5 + 1 = 8.5, and 1000 m in 120 s gives 3.7,
        // which is raised to the 4.0 floor.
        estimatedPrice.value = kotlin.math.round(fareIntu * 10.0) / 10.0

        println("DEBUG: Creando solicitud en Firebase...")

        println("DEBUG: Coordenadas a enviar - originLat: ${origin.latitude()}, originLng: ${origin.longitude()}")
        println("DEBUG: Coordenadas a enviar - destLat: ${destination.latitude()}, destLng: ${destination.longitude()}")

        // The request uses the address and price state values just written, which include any
        // fallback labels and the rounded price.
        val result = rideRequestRepository.createRideRequest(
            originLat = origin.latitude(),
            originLng = origin.longitude(),
            originAddress = originAddress.value,
            destLat = destination.latitude(),
            destLng = destination.longitude(),
            destAddress = destinationAddress.value,
            distance = distance,
            duration = duration,
            price = estimatedPrice.value,
            rideType = rideType,
            paymentMethod = selectedPaymentMethod.value
        )

        if (result.isSuccess) {
            val requestId = result.getOrNull()
            println("DEBUG: Solicitud creada exitosamente: $requestId")
            currentRideRequestId.value = requestId
            isSearchingDriver.value = true
            isRideOptionsVisible.value = false
            errorMessage.value = null
        }
        // On failure the searching and visibility flags stay unchanged and only the error text is
        // set.
        result.exceptionOrNull()?.let { e ->
            println("Error al crear solicitud: ${e.message}")
            errorMessage.value = "Error: ${e.message}"
        }
    } catch (e: Exception) {
        println("Error inesperado: ${e.message}")
    }
}
