/*
 * Accepts an incoming ride request for the driver and updates the Compose state that drives the
 * ride screen. Inside a coroutine it calls the repository. On success it clears all pending
 * incoming requests. It then either makes the request the active ride and starts drawing a route
 * to the pickup point, or, when a ride is already active, stores it as the queued next ride. On
 * failure it only shows a toast, and every state value stays as it was.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launched in scope. Nothing is changed before acceptRideRequest returns; all state updates depend
 * on its result.
 */
internal fun handleAcceptRideRequest(
    driverRideRequestRepository: DriverRideRequestRepository,
    request: DriverRideRequest,
    context: Context,
    incomingRideRequests: MutableState<List<DriverRideRequest>>,
    activeRideRequest: MutableState<DriverRideRequest?>,
    activeRideId: MutableState<String?>,
    activeRideStatus: MutableState<String?>,
    currentLocation: MutableState<GeoPoint?>,
    mapViewRef: MutableState<MapView?>,
    scope: CoroutineScope,
    clientLocationMarker: MutableState<GeoPoint?>,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    routeDistance: MutableState<Double>,
    routeDuration: MutableState<Double>,
    routeGeometry: MutableState<String?>,
    activeRideRepository: ActiveRideRepository,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>,
    queuedRideRequest: MutableState<DriverRideRequest?>,
    queuedRideId: MutableState<String?>
) {
    scope.launch {
        driverRideRequestRepository.acceptRideRequest(request.requestId)
            .onSuccess { rideId ->
                incomingRideRequests.value = emptyList()
                // The null check on the current active request decides between starting this ride
                // now and queuing it. A previously queued request and id are simply replaced by
                // this one.
                if (activeRideRequest.value == null) {
                    activeRideRequest.value = request
                    activeRideId.value = rideId
                    // Setting "accepted" makes the address row show the pickup origin until the
                    // status becomes "in_progress".
                    activeRideStatus.value = "accepted"
                    val driverLocation = currentLocation.value
                    val mapViewInstance = mapViewRef.value
                    // The route is drawn only when both the driver's location and the map view are
                    // already known. Otherwise the ride still becomes active, but this function
                    // draws no route and does not retry.
                    if (driverLocation != null && mapViewInstance != null) {
                        // The pickup point is built from the request's origin coordinates,
                        // latitude first, in the order the GeoPoint constructor takes.
                        val clientGeoPoint = GeoPoint(
                            request.originLatitude,
                            request.originLongitude
                        )
                        // activeRideId was assigned above before this call, so the route helper
                        // receives the new ride's id rather than a stale one.
                        drawRouteToClient(
                            coroutineScope = scope,
                            context = context,
                            clientLocationMarker = clientLocationMarker,
                            isCalculatingRoute = isCalculatingRoute,
                            mapboxToken = mapboxToken,
                            routeDistance = routeDistance,
                            routeDuration = routeDuration,
                            routeGeometry = routeGeometry,
                            activeRideId = activeRideId,
                            activeRideRepository = activeRideRepository,
                            polylineAnnotationManager = polylineAnnotationManager,
                            pointAnnotationManager = pointAnnotationManager,
                            clientMarkerAnnotation = clientMarkerAnnotation,
                            mapView = mapViewInstance,
                            fromLocation = driverLocation,
                            toLocation = clientGeoPoint
                        )
                    }
                    Toast.makeText(
                        context,
                        "Viaje aceptado",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // A ride is already active: keep this one queued as the next ride
                    queuedRideRequest.value = request
                    queuedRideId.value = rideId
                    Toast.makeText(
                        context,
                        "Siguiente viaje aceptado. Irás por este pasajero al terminar el viaje actual.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .onFailure {
                // Shows the failure's own message when it has one, otherwise a generic fallback
                // text.
                Toast.makeText(
                    context,
                    it.message ?: "No se pudo aceptar el viaje",
                    Toast.LENGTH_LONG
                ).show()
            }
    }
}
