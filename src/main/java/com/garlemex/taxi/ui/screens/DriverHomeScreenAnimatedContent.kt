/*
 * Builds two parts of the driver home screen in Compose: a header that paints a shifting,
 * edge-faded gradient and reveals the ride-request content, and a start/stop search button that
 * slides between two heights. The header class is a composable function object that takes an
 * AnimatedVisibilityScope, so it can be passed to an API expecting such content. It reads its own
 * states only for layout and drawing, and passes the remaining state holders on to
 * DriverHomeScreenVisibilityContent, which receives the same objects. The toggle registers or
 * removes the driver through DriverAvailabilityRepository inside a coroutine, and changes
 * isSearching and the bottom bar only after that call returns.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverAvailabilityRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The driver's header: the gradient background, shifted by headerShiftFraction, with
 * DriverHomeScreenVisibilityContent on top while contentVisible is set.
 */
internal class DriverHomeScreenAnimatedContent(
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
    private val routeDistance: MutableState<Double>,
    private val routeDuration: MutableState<Double>,
    private val routeGeometry: MutableState<String?>,
    private val activeRideRepository: ActiveRideRepository,
    private val polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    private val pointAnnotationManager: MutableState<PointAnnotationManager?>,
    private val clientMarkerAnnotation: MutableState<PointAnnotation?>,
    private val queuedRideRequest: MutableState<DriverRideRequest?>,
    private val queuedRideId: MutableState<String?>,
    private val declinedRequestIds: MutableState<Set<String>>
) : @Composable (AnimatedVisibilityScope) -> Unit {

    // Reads activeRideRequest and contentVisible during composition, so a change to either
    // recomposes this box, while headerShiftFraction is read only inside the draw block.
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Header height depends on whether a ride is active: with a request set it takes 20% of
        // the available height, otherwise 50%, e.g. 160 or 400 px out of 800.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(
                    if (activeRideRequest.value != null) 0.20f
                    else 0.50f
                )
                .drawBehind {
                    // Dégradé de l'en-tête, décalé vers le haut avec l'en-tête puis masqué par un dégradé radial.
                    val gradientStartColor = Color(0xFF08817E)
                    val gradientEndColor = Color(0xFF1E1F47)
                    // Reading the State inside drawBehind ties it to the draw phase, so animating
                    // the fraction redraws without recomposing; a 400 px header at fraction 0.25
                    // is shifted up 100 px.
                    val offsetPx = size.height * headerShiftFraction.value
                    // Both the colour gradient and its mask are inside this translate, so the
                    // faded edge moves together with the colours.
                    withTransform({ translate(top = -offsetPx) }) {
                        // The centre is a pixel offset just inside the top-left corner and the
                        // radius is 90% of the height, so the start colour sits at that corner and
                        // the end colour is reached at 0.9 × height.
                        drawRect(
                            brush = Brush.radialGradient(
                                colors = listOf(gradientStartColor, gradientEndColor),
                                center = Offset(0.1f, 0.1f),
                                radius = size.height * 0.9f
                            ),
                            size = size
                        )
                        // Scaling by 1.6 horizontally around the origin stretches the circular
                        // mask into an ellipse: with radius r, its fade ends 1.6 r across but only
                        // r down.
                        withTransform({ scale(scaleX = 1.6f, scaleY = 1f, pivot = Offset.Zero) }) {
                            // DstIn keeps what is already drawn only where this brush has alpha,
                            // multiplied by it: full alpha up to 70% of the radius, then stepping
                            // down to transparent at the edge. The radius is the larger side, so
                            // on a 1000 × 400 px header r is 1000 and the vertical fade starts
                            // only 700 px from the top.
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
                                    radius = maxOf(size.width, size.height)
                                ),
                                size = size,
                                blendMode = BlendMode.DstIn
                            )
                        }
                    }
                },
            contentAlignment = Alignment.TopCenter
        ) {
            // Fades in while sliding down from a quarter of the content's height above its place,
            // e.g. from −100 px for 400 px content; the exit uses the library default.
            AnimatedVisibility(
                visible = contentVisible.value,
                enter = fadeIn() + slideInVertically(initialOffsetY = { -it / 4 })
            ) {
                // The same state objects are handed down, so writes made there, such as setting
                // activeRideRequest, come back here and resize the header.
                DriverHomeScreenVisibilityContent(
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

/**
 * Start/stop search button whose vertical position follows buttonTravelFraction; as an extension
 * on AnimatedVisibilityScope it can only be called from inside animated-visibility content.
 */
@Composable
internal fun AnimatedVisibilityScope.DriverSearchToggle(
    buttonTravelFraction: State<Float>,
    scope: CoroutineScope,
    isSearching: MutableState<Boolean>,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onBottomBarVisibilityChanged: (Boolean) -> Unit,
    driverAvailabilityRepository: DriverAvailabilityRepository,
    currentLocation: MutableState<GeoPoint?>
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val screenHeight = maxHeight
        // Upper position: 17.5% of the height (half of 35%) below the top, e.g. 140 dp on an 800
        // dp screen.
        val centerOffset = screenHeight * 0.5f * 0.35f
        // Lower position: 228 dp (172 + 56) above the bottom, e.g. 572 dp from the top on an 800
        // dp screen; below 228 dp of height it turns negative.
        val bottomOffset = screenHeight - 172.dp - 56.dp
        // Fraction 0 gives the upper position and 1 the lower, and 0.5 on 800 dp gives 356 dp; the
        // fraction is read in composition, so each change recomposes, and lerp does not clamp
        // values outside 0..1.
        val offsetY = lerp(centerOffset, bottomOffset, buttonTravelFraction.value)

        // The offset is applied after TopCenter alignment, so offsetY is measured from the top of
        // the available area.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = offsetY),
            contentAlignment = Alignment.TopStart
        ) {
            // The button shows isSearching as it is at composition; the click handler reads it
            // again when its coroutine runs.
            AnimatedGradientButton(
                isSearching = isSearching.value,
                onClick = {
                    scope.launch {
                        // One catch covers both branches: if a repository call throws, the message
                        // is shown and isSearching and the bottom bar stay as they were, because
                        // their updates come after the call. A null message prints as "Error:
                        // null".
                        try {
                            if (!isSearching.value) {
                                // Reading the location once means the null check and the
                                // registration use the same value.
                                val location = currentLocation.value

                                if (location == null) {
                                    Toast.makeText(
                                        context,
                                        "Ubicación no disponible",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    // Returning here leaves the driver unregistered and
                                    // isSearching false.
                                    return@launch
                                }

                                // Registration comes first; everything below it runs only if it
                                // completes without throwing.
                                driverAvailabilityRepository.createAvailableDriver(location)

                                // This runs only after registration succeeds, so a failed
                                // registration never reaches the permission request.
                                askNotificationPermissionIfNeeded(
                                    context = context,
                                    notificationPermissionLauncher = notificationPermissionLauncher
                                )

                                // Set only after registration has gone through, so the flag
                                // matches what the repository accepted; the bottom bar stays
                                // hidden while searching.
                                isSearching.value = true
                                onBottomBarVisibilityChanged(false)

                                Toast.makeText(
                                    context,
                                    "Buscando clientes cerca...",
                                    Toast.LENGTH_SHORT
                                ).show()

                            } else {
                                // If removal throws, the driver stays marked as searching and the
                                // bottom bar stays hidden.
                                driverAvailabilityRepository.removeAvailableDriver()

                                isSearching.value = false
                                // Shows again the bottom bar that was hidden when the search
                                // started.
                                onBottomBarVisibilityChanged(true)

                                Toast.makeText(
                                    context,
                                    "Búsqueda detenida",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                context,
                                "Error: ${e.message}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            )
        }
    }
}
