/*
 * Confirm button of the cancel-ride dialog. It holds the shared state holders that
 * cancelCurrentRide resets and passes all of them to that function. A click first hides the dialog
 * and then starts the cancellation.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.RideRequestRepository
import com.mapbox.geojson.Point
import kotlinx.coroutines.CoroutineScope

/**
 * This class creates none of these holders. It receives them from its caller, so every write lands
 * in the caller's state.
 */
internal class CancelRideConfirmButton (
private val scope: CoroutineScope,
private val searchQuery: MutableState<String>,
private val context: Context,
private val showCancelRideDialog: MutableState<Boolean>,
private val currentRideRequestId: MutableState<String?>,
private val isCancellingRide: MutableState<Boolean>,
private val rideRequestRepository: RideRequestRepository,
private val isSearchingDriver: MutableState<Boolean>,
private val activeRide: MutableState<ActiveRide?>,
private val driverLocation: MutableState<GeoPoint?>,
private val selectedDestination: MutableState<Point?>,
private val pickupLocation: MutableState<Point?>,
private val confirmedDestination: MutableState<Point?>,
private val confirmedDestOffset: MutableState<Offset?>,
private val routePoints: MutableState<List<Point>>,
private val routeDistanceMeters: MutableState<Double?>,
private val routeDurationSeconds: MutableState<Double?>,
private val suggestions: MutableState<List<GeocodeSuggestion>>
) {
    @Composable
    fun Content()
    {
        // remember is keyed only on scope, searchQuery and context. If any other holder changes
        // while these three keys stay the same, the lambda keeps the earlier holders.
        val onClick: () -> Unit = remember(scope, searchQuery, context) {
            {
                // The dialog flag is cleared before cancelCurrentRide is called, so the dialog
                // closes at once.
                showCancelRideDialog.value = false
                cancelCurrentRide(
                    scope = scope,
                    currentRideRequestId = currentRideRequestId,
                    isCancellingRide = isCancellingRide,
                    rideRequestRepository = rideRequestRepository,
                    context = context,
                    isSearchingDriver = isSearchingDriver,
                    activeRide = activeRide,
                    driverLocation = driverLocation,
                    searchQuery = searchQuery,
                    selectedDestination = selectedDestination,
                    pickupLocation = pickupLocation,
                    confirmedDestination = confirmedDestination,
                    confirmedDestOffset = confirmedDestOffset,
                    routePoints = routePoints,
                    routeDistanceMeters = routeDistanceMeters,
                    routeDurationSeconds = routeDurationSeconds,
                    suggestions = suggestions
                )
            }
        }
        // The label is supplied by CancelRideDialogLabels.confirm.
        TextButton(
            onClick = onClick,
            content = CancelRideDialogLabels.confirm
        )
    }
}
