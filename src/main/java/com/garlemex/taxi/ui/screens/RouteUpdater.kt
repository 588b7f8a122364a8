/*
 * Keeps the route line from the driver to the client in step with the active ride. When there is
 * no open ride, update clears the route state. Otherwise it skips the fetch if a location is
 * missing, or if the status is unchanged and the driver has moved less than 30 m. When it does
 * fetch, it stores the route points and their screen offsets, then records the origin and status
 * used so the next call can compare against them. The network call runs on Dispatchers.IO; every
 * state write happens in the caller's context.
 */
package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.ApiHosts
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.OPEN_RIDE_STATUSES
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

internal class RouteUpdater(
    private val mapboxToken: String,
    private val activeRide: MutableState<ActiveRide?>,
    private val lastRouteStatus: MutableState<String?>,
    private val routePoints: MutableState<List<Point>>,
    private val routeOffsets: MutableState<List<Offset>>,
    private val lastRouteOrigin: MutableState<Point?>,
    private val driverLocation: MutableState<GeoPoint?>,
    private val httpClient: OkHttpClient,
    private val mapView: MapView
) {
    suspend fun update() {
        val ride = activeRide.value
        if (ride == null || ride.status !in OPEN_RIDE_STATUSES) {
            // When there is no ride and no status was recorded, the lists are left as they are.
            if (ride != null || lastRouteStatus.value != null) {
                routePoints.value = emptyList()
                routeOffsets.value = emptyList()
            }
            lastRouteOrigin.value = null
            lastRouteStatus.value = null
            return
        }
        // A missing or invalid end point returns early and keeps the previous route and its
        // bookkeeping.
        val driver = driverLocation.value ?: return
        if (!isValidGeoPoint(driver)) return
        val destination = ride.clientLocation ?: return
        val origin = Point.fromLngLat(driver.longitude, driver.latitude)
        val lastOrigin = lastRouteOrigin.value
        // Same status and the driver moved less than 30 m: keep the current route.
        val shouldRefresh = ride.status != lastRouteStatus.value ||
                lastOrigin == null ||
                routePoints.value.isEmpty() ||
                metersBetween(lastOrigin, origin) >= 30.0
        if (!shouldRefresh) return
        // The Directions API takes longitude before latitude: a driver at (-99.13, 19.43) and a
        // client at (-99.16, 19.41) give ".../driving-traffic/-99.13,19.43;-99.16,19.41?...".
        val url = "${ApiHosts.mapbox}/directions/v5/mapbox/driving-traffic/" +
                "${origin.longitude()},${origin.latitude()};" +
                "${destination.longitude},${destination.latitude}" +
                "?alternatives=false&geometries=geojson&overview=full&access_token=$mapboxToken"
        val newPoints = withContext(Dispatchers.IO) {
            fetchRoutePoints(httpClient, url)
        }
        // A failed fetch or a one-point result records nothing, so the next call still sees a
        // refresh as due and tries again.
        if (newPoints == null || newPoints.size <= 1) return
        routePoints.value = newPoints
        // Offsets are projected with the camera as it is at this moment.
        routeOffsets.value = newPoints.map { point ->
            val screen = mapView.mapboxMap.pixelForCoordinate(point)
            Offset(screen.x.toFloat(), screen.y.toFloat())
        }
        lastRouteOrigin.value = origin
        lastRouteStatus.value = ride.status
    }
}
