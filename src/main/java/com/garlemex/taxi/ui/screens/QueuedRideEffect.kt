/*
 * Follows the queued ride's live state, if one is queued, through QueuedRideCollector.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository

internal suspend fun queuedRideEffect(
    activeRideRepository: ActiveRideRepository,
    queuedRideId: MutableState<String?>,
    context: Context,
    queuedRideRequest: MutableState<DriverRideRequest?>,
) {
    // With no queued ride ID there is nothing to watch, so the effect returns at once.
    val rid = queuedRideId.value ?: return
    activeRideRepository.getActiveRide(rid)
        .collect(QueuedRideCollector(context, queuedRideRequest, queuedRideId))
}
