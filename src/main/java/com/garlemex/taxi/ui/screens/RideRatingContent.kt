/*
 * Shows the passenger's avatar and name above a star picker for rating a finished ride. Picking
 * stars first clears rideToRate, which closes the prompt. It then saves the rating for ratedRideId
 * in a coroutine on the given scope and reports the result in a toast.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.RideHistoryRepository
import com.garlemex.taxi.ui.components.Avatar
import com.garlemex.taxi.ui.components.StarRating


import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RideRatingContent(
    rider: DriverRideRequest, scope: CoroutineScope,
    ratedRideId: String, context: Context,
    rideToRate: MutableState<Pair<String, DriverRideRequest>?>,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(rider.userPhotoUrl, 64.dp)
        Spacer(Modifier.height(8.dp))
        // Blank names fall back to the generic "Pasajero" label.
        Text(rider.userName.ifBlank { "Pasajero" }, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // The picker starts at zero stars. Because rideToRate is cleared before the save is
        // launched, the prompt closes even if the save later fails.
        StarRating(rating = 0, size = 40.dp, onRate = { stars ->
            rideToRate.value = null
            scope.launch {
                runCatching { RideHistoryRepository().rate(ratedRideId, stars) }
                    .onSuccess {
                        Toast.makeText(context, "¡Gracias por calificar!", Toast.LENGTH_SHORT).show()
                    }
                    .onFailure {
                        // A failure shows the exception's message when there is one, otherwise a
                        // fixed fallback text, and stays on screen longer than the success toast.
                        Toast.makeText(
                            context,
                            it.message ?: "No se pudo guardar la calificación",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
            }
        })
    }
}
