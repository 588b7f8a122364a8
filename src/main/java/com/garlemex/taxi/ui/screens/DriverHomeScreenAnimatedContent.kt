package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable lambda with an AnimatedVisibilityScope receiver and forwards its shared
 * state holders to DriverHomeScreenContent without reading or changing them.
 */
private class DriverHomeScreenAnimatedContent(
    private val headerShiftFraction: State<Float>,
    private val activeRideRequest: MutableState<DriverRideRequest?>,
    private val contentVisible: MutableState<Boolean>,
    private val canReceiveRequests: Boolean,
    private val isSearching: MutableState<Boolean>,
    private val incomingRideRequests: MutableState<List<DriverRideRequest>>,
    private val scope: CoroutineScope,
    private val mapboxToken: String,
    private val context: Context,
    private val currentLocation: MutableState<GeoPoint?>,
    private val driverRideRequestRepository: DriverRideRequestRepository,
    private val activeRideId: MutableState<String?>,
    private val activeRideStatus: MutableState<String?>,
    private val mapViewRef: MutableState<MapView?>,
    private val clientLocationMarker: MutableState<GeoPoint?>,
    private val isCalculatingRoute: MutableState<Boolean>,
    private val routeDistance: MutableState<Double?>,
    private val routeDuration: MutableState<Double?>,
    private val routeGeometry: MutableState<String?>,
    private val activeRideRepository: ActiveRideRepository,
    private val polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    private val pointAnnotationManager: MutableState<PointAnnotationManager?>,
    private val clientMarkerAnnotation: MutableState<PointAnnotation?>,
    private val queuedRideRequest: MutableState<DriverRideRequest?>,
    private val queuedRideId: MutableState<String?>,
    private val declinedRequestIds: MutableState<Set<String>>
) : @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The header takes 20% of the available height while a ride request is active, otherwise
        // 50%.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(
                    if (activeRideRequest.value != null) 0.20f
                    else 0.50f
                )
                .drawBehind {
                    // Dégradé de l'en-tête, décalé vers le haut avec l'en-tête puis masqué par un dégradé radial.
                    val sheetColor1 = Color(0xFF08817E)
                    val sheetColor2 = Color(0xFF1E1F47)
                    // Only the drawing moves, not the laid-out content; e.g. a height of 400 px
                    // and a fraction of 0.25 shift the gradient up by 100 px.
                    val offsetPx = size.height * headerShiftFraction.value
                    withTransform({ translate(top = -offsetPx) }) {
                        val sz = size
                        // The center is given in pixels, so the gradient radiates from near the
                        // top-left corner and reaches the second colour at 90% of the height.
                        drawRect(
                            brush = Brush.radialGradient(
                                colors = listOf(sheetColor1, sheetColor2),
                                center = Offset(0.1f, 0.1f),
                                radius = sz.height * 0.9f
                            ),
                            size = Size(sz.width, sz.height)
                        )
                        // Scaling by 1.6 horizontally around the origin stretches the circular
                        // mask into an ellipse, so the fade reaches further right than down. With
                        // a 1000 x 500 box the radius is 1000 and the bottom-right corner maps to
                        // (625, 500), which lies 800 px from the center, i.e. 0.8 of the radius.
                        withTransform({ scale(scaleX = 1.6f, scaleY = 1f, pivot = Offset.Zero) }) {
                            // DstIn keeps the gradient drawn above only where this mask is opaque.
                            // Alpha stays 1 up to 70% of the radius, then falls to transparent at
                            // the edge; at 0.8, as in the corner example, 85% remains.
                            drawRect(
                                brush = Brush.radialGradient(
                                    0.00f to Color.White.copy(alpha = 1.00f),
                                    0.70f to Color.White.copy(alpha = 1.00f),
                                    0.75f to Color.White.copy(alpha = 0.95f),
                                    0.80f to Color.White.copy(alpha = 0.85f),
                                    0.85f to Color.White.copy(alpha = 0.70f),
                                    0.90f to Color.White.copy(alpha = 0.45f),
                                    0.95f to Color.White.copy(alpha = 0.25f),
                                    1.00f to Color.Transparent,
                                    center = Offset(0f, 0f),
                                    radius = maxOf(sz.width, sz.height)
                                ),
                                size = Size(sz.width, sz.height),
                                blendMode = BlendMode.DstIn
                            )
                        }
                    }
                },
            contentAlignment = Alignment.TopCenter
        ) {
            // Only the content depends on contentVisible; the background is drawn either way.
            AnimatedVisibility(
                visible = contentVisible.value,
                enter = fadeIn() + slideInVertically(initialOffsetY = { -it / 4 })
            ) {
                DriverHomeScreenContent(
                    canReceiveRequests = canReceiveRequests,
                    activeRideRequest = activeRideRequest,
                    isSearching = isSearching,
                    incomingRideRequests = incomingRideRequests,
                    scope = scope,
                    mapboxToken = mapboxToken,
                    context = context,
                    currentLocation = currentLocation,
                    driverRideRequestRepository = driverRideRequestRepository,
                    activeRideId = activeRideId,
                    activeRideStatus = activeRideStatus,
                    mapViewRef = mapViewRef,
                    clientLocationMarker = clientLocationMarker,
                    isCalculatingRoute = isCalculatingRoute,
                    routeDistance = routeDistance,
                    routeDuration = routeDuration,
                    routeGeometry = routeGeometry,
                    activeRideRepository = activeRideRepository,
                    polylineAnnotationManager = polylineAnnotationManager,
                    pointAnnotationManager = pointAnnotationManager,
                    clientMarkerAnnotation = clientMarkerAnnotation,
                    queuedRideRequest = queuedRideRequest,
                    queuedRideId = queuedRideId,
                    declinedRequestIds = declinedRequestIds
                )
            }
        }
    }
}
