/*
 * Updates currentLocation on every move of the map's location indicator. When
 * DriverOnlineService.isRunning is false and there is an active ride or a search in progress, it
 * also sends the point to the ride repository or the availability repository. Sends are throttled
 * by a single timestamp in lastLocationSentMs[0], which the caller owns and both modes share.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.driver.DriverOnlineService
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverAvailabilityRepository
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Rastrea la ubicación del conductor en tiempo real.
 * Envía la posición al viaje activo cada 2s, o a disponibilidad cada 10s
 * mientras busca viajes. No envía nada mientras DriverOnlineService esté en marcha.
 */
class ContinuousPositionListener(
    private val lastLocationSentMs: LongArray,
    private val scope: CoroutineScope,
    private val currentLocation: MutableState<GeoPoint?>,
    private val activeRideId: MutableState<String?>,
    private val isSearching: MutableState<Boolean>,
    private val activeRideRepository: ActiveRideRepository,
    private val driverAvailabilityRepository: DriverAvailabilityRepository,
) : OnIndicatorPositionChangedListener {
    /**
     * currentLocation is written before any check, so it stays current even when nothing is sent.
     */
    override fun onIndicatorPositionChanged(point: Point) {
        val geo = GeoPoint(point.latitude(), point.longitude())
        currentLocation.value = geo
        val rideId = activeRideId.value
        // With lastLocationSentMs[0] at 1000 and an active ride, a point at 2500 is skipped (1500
        // < 2000) and one at 3000 is sent.
        val interval = if (rideId != null) 2_000L else 10_000L
        val now = System.currentTimeMillis()
        if (!DriverOnlineService.isRunning && (rideId != null || isSearching.value)) {
            if (now - lastLocationSentMs[0] >= interval) {
                // The stamp is set before the coroutine runs, so a failed upload still waits a
                // full interval.
                lastLocationSentMs[0] = now
                scope.launch {
                    // Failures are swallowed, and that point is simply lost.
                    runCatching {
                        if (rideId != null) activeRideRepository.updateDriverLocation(rideId, geo)
                        else driverAvailabilityRepository.updateDriverLocation(geo)
                    }
                }
            }
        }
    }
}
