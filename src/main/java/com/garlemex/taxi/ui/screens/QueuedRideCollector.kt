/*
 * Watches the queued ride and drops it when that ride reports a cancelled or searching status,
 * telling the driver with a long toast.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.models.DriverRideRequest
import kotlinx.coroutines.flow.FlowCollector

@Suppress("NestedBlockDepth")
internal class QueuedRideCollector(
    private val context: Context,
    private val queuedRideRequest: MutableState<DriverRideRequest?>,
    private val queuedRideId: MutableState<String?>,
) : FlowCollector<ActiveRide?> {
    override suspend fun emit(value: ActiveRide?) {
        // A null ride gives a null status, which is not in the set, so a null emission leaves the
        // queue as it is.
        if (value?.status in setOf("cancelled", "searching")) {
            queuedRideRequest.value = null
            queuedRideId.value = null
            // Both queue fields are cleared before the toast, so the screen no longer holds the
            // queued request.
            Toast.makeText(context, "El pasajero del siguiente viaje canceló", Toast.LENGTH_LONG)
                .show()
        }
    }
}
