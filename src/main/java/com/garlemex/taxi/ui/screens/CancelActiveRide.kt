/*
 * Cancels the driver's current ride through the repository. On success it passes every route, map,
 * queue and ride state holder to moveToNextRideOrClear and then confirms with a toast. Unlike
 * advanceActiveRide, it never reads activeRideStatus, so any ride that has an id can be cancelled,
 * and it sets no ride to rate. On failure it shows only an error toast and changes no state.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun cancelActiveRide(
    activeRideRepository: ActiveRideRepository,
    activeRideId: MutableState<String?>,
    context: Context,
    clearRouteAndPassengerMarker: () -> Unit,
    routeDistance: MutableState<Double>,
    routeDuration: MutableState<Double>,
    routeGeometry: MutableState<String?>,
    queuedRideRequest: MutableState<DriverRideRequest?>,
    activeRideRequest: MutableState<DriverRideRequest?>,
    queuedRideId: MutableState<String?>,
    activeRideStatus: MutableState<String?>,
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
    // Without an active ride id there is nothing to cancel, so the function returns before calling
    // the repository.
    val rideId = activeRideId.value ?: return
    activeRideRepository.cancelRide(rideId)
        .onSuccess {
            // The hand-off runs only after the backend has accepted the cancellation, so local
            // ride state never shows a cancellation that failed.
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
            // The confirmation appears only after moveToNextRideOrClear has returned.
            Toast.makeText(context, "Viaje cancelado", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // The exception's message is shown when present; otherwise the fixed fallback is
            // shown.
            Toast.makeText(context, it.message ?: "No se pudo cancelar el viaje", Toast.LENGTH_LONG).show()
        }
}
