/*
 * Loads incoming ride requests only while the driver may receive them, and clears the list
 * otherwise.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.DriverRideRequestRepository

@Suppress("NestedBlockDepth")
internal suspend fun incomingRequestsEffect(
    canReceiveRequests: Boolean,
    driverRideRequestRepository: DriverRideRequestRepository,
    incomingRideRequests: MutableState<List<DriverRideRequest>>,
    declinedRequestIds: MutableState<Set<String>>,
) {
    if (!canReceiveRequests) {
        // Clearing here means no request from an earlier online period stays visible once requests
        // are disabled.
        incomingRideRequests.value = emptyList()
    } else {
        // Collecting suspends for as long as the repository flow emits, and each emission replaces
        // the whole list.
        driverRideRequestRepository.getActiveRideRequests()
            .collect(IncomingRequestsCollector(declinedRequestIds, incomingRideRequests))
    }
}
