/*
 * Advances the driver's current ride one step through the repository and mirrors the result in
 * Compose state shared with the screen. It reads activeRideId and activeRideStatus, picks the next
 * status, and writes local state only after the repository call succeeds. On completion it stores
 * the finished ride for rating and passes the route, map and queue holders on to
 * moveToNextRideOrClear. A failure only shows a toast and leaves every holder as it was. Most
 * parameters are not read here and exist only for that hand-off.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun advanceActiveRide(
    activeRideRepository: ActiveRideRepository,
    activeRideId: MutableState<String?>,
    activeRideStatus: MutableState<String?>,
    context: Context,
    queuedRideRequest: MutableState<DriverRideRequest?>,
    activeRideRequest: MutableState<DriverRideRequest?>,
    rideToRate: MutableState<Pair<String, DriverRideRequest>?>,
    clearRouteAndPassengerMarker: () -> Unit,
    routeDistance: MutableState<Double>,
    routeDuration: MutableState<Double>,
    routeGeometry: MutableState<String?>,
    queuedRideId: MutableState<String?>,
    currentLocation: MutableState<GeoPoint?>,
    mapViewRef: MutableState<MapView?>,
    scope: CoroutineScope,
    clientLocationMarker: MutableState<GeoPoint?>,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>,
) {
    // With no active ride id the function returns before any repository call, so nothing changes.
    val rideId = activeRideId.value ?: return
    // An accepted ride moves to "arrived", a ride in progress to "completed"; other states do nothing.
    val nextStatus = when (activeRideStatus.value) {
        "accepted" -> "arrived"
        "in_progress" -> "completed"
        else -> return
    }
    // This suspends until the repository reports back. Local state changes only in the success
    // branch, so a failed write never shows a status the backend did not accept.
    activeRideRepository.advanceRide(rideId = rideId, nextStatus = nextStatus)
        .onSuccess {
            // The new status is written before the toast and before the hand-off below, so both
            // see the advanced value.
            activeRideStatus.value = nextStatus
            Toast.makeText(
                context,
                when {
                    // For "arrived" the arrival text is chosen. For "completed" the wording
                    // depends on the queue: a non-null queuedRideRequest selects the
                    // next-passenger message, and null selects the finished message.
                    nextStatus == "arrived" -> "Llegada confirmada"
                    queuedRideRequest.value != null -> "Pago confirmado. Ahora ve por tu siguiente pasajero"
                    else -> "Pago confirmado. Viaje finalizado"
                },
                Toast.LENGTH_SHORT,
            ).show()
            if (nextStatus == "completed") {
                // The pair of ride id and request is captured here, before activeRideRequest and
                // activeRideId are passed to moveToNextRideOrClear. If activeRideRequest is null,
                // rideToRate is left untouched.
                activeRideRequest.value?.let { finishedRequest ->
                    rideToRate.value = rideId to finishedRequest
                }
                moveToNextRideOrClear(
                    clearRouteAndPassengerMarker = clearRouteAndPassengerMarker,
                    routeDistance = routeDistance,
                    routeDuration = routeDuration,
                    routeGeometry = routeGeometry,
                    queuedRideRequest = queuedRideRequest,
                    activeRideRequest = activeRideRequest,
                    queuedRideId = queuedRideId,
                    activeRideId = activeRideId,
                    activeRideStatus = activeRideStatus,
                    currentLocation = currentLocation,
                    mapViewRef = mapViewRef,
                    scope = scope,
                    context = context,
                    clientLocationMarker = clientLocationMarker,
                    isCalculatingRoute = isCalculatingRoute,
                    mapboxToken = mapboxToken,
                    activeRideRepository = activeRideRepository,
                    polylineAnnotationManager = polylineAnnotationManager,
                    pointAnnotationManager = pointAnnotationManager,
                    clientMarkerAnnotation = clientMarkerAnnotation,
                )
            }
        }
        .onFailure {
            // This uses the exception's message when there is one and falls back to fixed text
            // otherwise. It shows for LENGTH_LONG, so errors stay visible longer than the success
            // toasts.
            Toast.makeText(context, it.message ?: "No se pudo actualizar el viaje", Toast.LENGTH_LONG).show()
        }
}
