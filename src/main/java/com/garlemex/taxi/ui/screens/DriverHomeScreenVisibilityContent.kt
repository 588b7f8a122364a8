/*
 * Renders the driver home overlay: a status title chosen from the ride and search state, then a
 * scrollable column of incoming request cards when the guard allows it. Each card's accept and
 * decline callbacks pass the same caller-owned MutableState holders, repositories, scope and map
 * references on to handleAcceptRideRequest and handleDeclineRideRequest. This composable only
 * reads that state, and the handlers are what change it. Because the title and the guard read
 * .value directly, a change to any of those holders recomposes the overlay.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.garlemex.taxi.ui.components.IncomingRideRequestCard
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the driver header and, when allowed, the incoming request cards. The MutableState
 * arguments are the caller's own holders, so writes made by the accept and decline handlers reach
 * the caller and trigger recomposition. The AnimatedVisibilityScope receiver means it can only be
 * called from inside AnimatedVisibility content.
 */
@Composable
fun AnimatedVisibilityScope.DriverHomeScreenVisibilityContent(
    canReceiveRequests: Boolean,
    activeRideRequest: MutableState<DriverRideRequest?>,
    isSearching: MutableState<Boolean>,
    incomingRideRequests: MutableState<List<DriverRideRequest>>,
    scope: CoroutineScope,
    driverRideRequestRepository: DriverRideRequestRepository,
    context: Context,
    activeRideId: MutableState<String?>,
    activeRideStatus: MutableState<String?>,
    currentLocation: MutableState<GeoPoint?>,
    clientLocationMarker: MutableState<GeoPoint?>,
    mapViewRef: MutableState<MapView?>,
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
    queuedRideId: MutableState<String?>,
    declinedRequestIds: MutableState<Set<String>>
) {
    // The outer column holds both the title and the optional list. Its 50 dp top padding and
    // centered alignment apply to both, although the inner list sets its own Start alignment for
    // the cards.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 50.dp, end = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The when branches are checked in order, so an active ride outranks searching. With
        // activeRideRequest set and isSearching true, the title reads "Viaje en curso". Only when
        // neither holds does it fall back to "Modo conductor".
        Text(
            text = when {
                activeRideRequest.value != null -> "Viaje en curso"
                isSearching.value -> "Buscando clientes cerca…"
                else -> "Modo conductor"
            },
            color = Color.White,
            style = MaterialTheme.typography.titleLarge
        )

        // Incoming requests are only listed while no ride is active
        if (canReceiveRequests && incomingRideRequests.value.isNotEmpty() && activeRideRequest.value == null) {
            // The spacer sits inside the guard, so the 16 dp gap below the title exists only while
            // cards are shown.
            Spacer(modifier = Modifier.height(16.dp))

            // The inner list scrolls on its own. rememberScrollState keeps the offset across
            // recompositions while this branch stays composed. The offset resets once the guard
            // turns false and the column leaves composition, for example when a ride becomes
            // active.
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each card's lambdas capture that iteration's request, so accept or decline acts
                // only on the tapped card. The driver position is read at composition time. While
                // currentLocation is null, both coordinates fall back to 0.0, so the card receives
                // 0.0, 0.0 rather than no location.
                incomingRideRequests.value.forEach { request ->
                    IncomingRideRequestCard(
                        request = request,
                        driverLatitude = currentLocation.value?.latitude ?: 0.0,
                        driverLongitude = currentLocation.value?.longitude ?: 0.0,
                        onAccept = {
                            handleAcceptRideRequest(
                                scope = scope,
                                driverRideRequestRepository = driverRideRequestRepository,
                                context = context,
                                incomingRideRequests = incomingRideRequests,
                                activeRideRequest = activeRideRequest,
                                activeRideId = activeRideId,
                                activeRideStatus = activeRideStatus,
                                currentLocation = currentLocation,
                                clientLocationMarker = clientLocationMarker,
                                mapViewRef = mapViewRef,
                                isCalculatingRoute = isCalculatingRoute,
                                mapboxToken = mapboxToken,
                                routeDistance = routeDistance,
                                routeDuration = routeDuration,
                                routeGeometry = routeGeometry,
                                activeRideRepository = activeRideRepository,
                                polylineAnnotationManager = polylineAnnotationManager,
                                pointAnnotationManager = pointAnnotationManager,
                                clientMarkerAnnotation = clientMarkerAnnotation,
                                queuedRideRequest = queuedRideRequest,
                                queuedRideId = queuedRideId,
                                request = request
                            )
                        },
                        onDecline = {
                            handleDeclineRideRequest(
                                declinedRequestIds = declinedRequestIds,
                                incomingRideRequests = incomingRideRequests,
                                request = request
                            )
                        }
                    )
                }
            }
        }

    }
}
