/*
 * Shows the ride-options card pinned to the bottom of the screen, with a rounded fare estimate
 * derived from the current route's distance and duration. The card writes its measured height into
 * rideOptionsPanelHeightPx. fitCameraToRoute adds that height to its bottom inset, which keeps the
 * route visible above the card. All other shared state is passed straight through to
 * HomeScreenRideSheetContent, which serves as the card's content. Of that state, this class itself
 * reads only the route distance and duration and writes only the panel height. Its invoke is an
 * extension on AnimatedVisibilityScope, so it must be called inside an animated visibility block.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.data.PaymentPreferences
import com.garlemex.taxi.repositories.RideRequestRepository
import com.mapbox.geojson.Point
import kotlin.math.max
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * Holds the shared state objects by reference, so any writes made by the card content reach every
 * other reader of the same MutableState instances.
 */
internal class HomeScreenRideSheet(
    private val routeDistanceMeters: MutableState<Double?>,
    private val routeDurationSeconds: MutableState<Double?>,
    private val rideOptionsPanelHeightPx: MutableState<Int>,
    private val selectedRideOptionName: MutableState<String>,
    private val scope: CoroutineScope,
    private val paymentPreferences: PaymentPreferences,
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val mapboxToken: String,
    private val selectedPaymentMethod: MutableState<String>,
    private val userLocation: MutableState<Point?>,
    private val confirmedDestination: MutableState<Point?>,
    private val pickupLocation: MutableState<Point?>,
    private val errorMessage: MutableState<String?>,
    private val rideRequestRepository: RideRequestRepository,
    private val originAddress: MutableState<String>,
    private val destinationAddress: MutableState<String>,
    private val estimatedPrice: MutableState<Double>,
    private val currentRideRequestId: MutableState<String?>,
    private val isSearchingDriver: MutableState<Boolean>,
    private val isRideOptionsVisible: MutableState<Boolean>
) {
    /**
     * The fare is recomputed on each recomposition from the current route state, so a new route
     * updates the shown estimate without extra wiring.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // A missing distance counts as zero, e.g. 5400 m gives 5.4 km.
        val distanceKm = (routeDistanceMeters.value ?: 0.0) / 1000.0
        // A missing duration counts as zero, e.g. 900 s gives 15 min.
        val durationMin = (routeDurationSeconds.value ?: 0.0) / 60.0
        // The fare is a base of 2.5 plus 1.0 per km plus 0.1 per minute, with a floor of 4.0. For
        // example, 5.4 km and 15 min give 2.5 + 5.4 + 1.5 = 9.4, while no route gives 2.5, which
        // is raised to 4.0.
        val estimatedFare = max(4.0, 2.5 + (distanceKm * 1.0) + (durationMin * 0.1))
        // Rounds to one decimal place, e.g. 9.46 becomes 94.6, then 95.0, then 9.5. Only the fare
        // is rounded; durationMin is passed on unrounded.
        val routeEstimatedFare = round(estimatedFare * 10.0) / 10.0

        // The box fills the whole screen, and BottomCenter alignment places the card against its
        // bottom edge.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Padding comes before onGloballyPositioned, so the reported height is the card's own
            // height without the 60dp bottom gap. fitCameraToRoute adds this height to its bottom
            // inset.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp, 0.dp, 16.dp, 60.dp)
                    .onGloballyPositioned { coords ->
                        rideOptionsPanelHeightPx.value = coords.size.height
                    },
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.90f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 20.dp),
                border = BorderStroke(
                    1.dp,
                    Brush.linearGradient(
                        listOf(Color(0xFF08817E).copy(alpha = 0.40f), Color(0xFF1E1F47).copy(alpha = 0.40f))
                    )
                ),
                content = HomeScreenRideSheetContent(
                    estimatedFare = routeEstimatedFare,
                    durationMin = durationMin,
                    selectedRideOptionName = selectedRideOptionName,
                    scope = scope,
                    paymentPreferences = paymentPreferences,
                    context = context,
                    httpClient = httpClient,
                    mapboxToken = mapboxToken,
                    selectedPaymentMethod = selectedPaymentMethod,
                    userLocation = userLocation,
                    confirmedDestination = confirmedDestination,
                    routeDistanceMeters = routeDistanceMeters,
                    routeDurationSeconds = routeDurationSeconds,
                    pickupLocation = pickupLocation,
                    errorMessage = errorMessage,
                    rideRequestRepository = rideRequestRepository,
                    originAddress = originAddress,
                    destinationAddress = destinationAddress,
                    estimatedPrice = estimatedPrice,
                    currentRideRequestId = currentRideRequestId,
                    isSearchingDriver = isSearchingDriver,
                    isRideOptionsVisible = isRideOptionsVisible
                )
            )
        }
    }
}
