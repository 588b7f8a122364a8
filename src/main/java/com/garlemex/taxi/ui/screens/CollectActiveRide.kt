package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.ActiveRideRepository

/**
 * Collects active ride updates from the repository for the current ride request.
 * Without a request id, clears the active ride and the driver location.
 */
suspend fun collectActiveRide(
    currentRideRequestId: MutableState<String?>,
    activeRideRepository: ActiveRideRepository,
    context: Context,
    activeRide: MutableState<ActiveRide?>,
    driverLocation: MutableState<GeoPoint?>,
    isSearchingDriver: MutableState<Boolean>,
    isCancellingRide: MutableState<Boolean>
) {
    val rideRequestId = currentRideRequestId.value
    if (rideRequestId != null) {
        // collect suspends for as long as this flow runs. The id is read once above, so a later
        // change to currentRideRequestId needs a new call to take effect.
        activeRideRepository.getActiveRideByRequestId(rideRequestId).collect(
            RideStatusCollector(
                context, activeRide, driverLocation, isSearchingDriver, isCancellingRide,
                currentRideRequestId
            )
        )
    } else {
        // With no request id, both are cleared so no stale ride or driver marker stays on screen.
        activeRide.value = null
        driverLocation.value = null
    }
}
