/*
 * Keeps the shared incoming-request list in sync with each emitted list of requests, leaving out
 * any request the driver has declined.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.garlemex.taxi.models.DriverRideRequest
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NestedBlockDepth")
internal class IncomingRequestsCollector(
    private val declinedRequestIds: MutableState<Set<String>>,
    private val incomingRideRequests: MutableState<List<DriverRideRequest>>,
) : FlowCollector<List<DriverRideRequest>> {
    override suspend fun emit(value: List<DriverRideRequest>) {
        // The declined set is read again on every emission, so a request declined later is removed
        // only when the next list arrives.
        incomingRideRequests.value = value.filter { it.requestId !in declinedRequestIds.value }
    }
}
