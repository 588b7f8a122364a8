/*
 * Cancels the queued ride by its id. Only on success does it clear both queue holders and confirm
 * with a toast; a failure leaves them set and shows the error.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository

internal suspend fun cancelQueuedRide(
    activeRideRepository: ActiveRideRepository,
    rideId: String,
    context: Context,
    queuedRideRequest: MutableState<DriverRideRequest?>,
    queuedRideId: MutableState<String?>,
) {
    activeRideRepository.cancelRide(rideId)
        .onSuccess {
            // Request and id are cleared together so the two queue holders never disagree.
            queuedRideRequest.value = null
            queuedRideId.value = null
            Toast.makeText(context, "Siguiente viaje cancelado", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, it.message ?: "No se pudo cancelar", Toast.LENGTH_LONG).show()
        }
}
