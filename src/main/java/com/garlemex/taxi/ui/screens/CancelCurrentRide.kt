/*
 * Cancels the ride request whose id is in currentRideRequestId by calling the repository inside a
 * coroutine on the given scope. On success it hands the screen's ride, search and route state to
 * resetRideState and shows a short confirmation toast. On failure it shows a longer error toast
 * and leaves that state as it was. isCancellingRide is raised before the launch and lowered inside
 * the coroutine once the result has been handled.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.RideRequestRepository
import com.mapbox.geojson.Point
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun cancelCurrentRide(
    scope: CoroutineScope,
    rideRequestRepository: RideRequestRepository,
    context: Context,
    isSearchingDriver: MutableState<Boolean>,
    currentRideRequestId: MutableState<String?>,
    activeRide: MutableState<ActiveRide?>,
    driverLocation: MutableState<GeoPoint?>,
    searchQuery: MutableState<String>,
    selectedDestination: MutableState<Point?>,
    pickupLocation: MutableState<Point?>,
    confirmedDestination: MutableState<Point?>,
    confirmedDestOffset: MutableState<Offset?>,
    routePoints: MutableState<List<Point>>,
    routeDistanceMeters: MutableState<Double?>,
    routeDurationSeconds: MutableState<Double?>,
    suggestions: MutableState<List<GeocodeSuggestion>>,
    isCancellingRide: MutableState<Boolean>,
) {
    // With no current request id the function returns before touching isCancellingRide, so nothing
    // is launched and the flag stays as it was.
    val rideId = currentRideRequestId.value ?: return
    isCancellingRide.value = true
    scope.launch {
    rideRequestRepository.cancelRideRequest(rideId)
        .onSuccess {
            resetRideState(
                isSearchingDriver, currentRideRequestId, activeRide, driverLocation,
                searchQuery, selectedDestination, pickupLocation, confirmedDestination,
                confirmedDestOffset, routePoints, routeDistanceMeters,
                routeDurationSeconds, suggestions,
            )
            Toast.makeText(context, "Viaje cancelado", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, "No se pudo cancelar. Revisa tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show()
        }
    // This runs after onSuccess or onFailure has finished, so the flag stays true through the
    // reset and the toast.
    isCancellingRide.value = false
    }
}
