package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

import com.google.firebase.auth.FirebaseAuth
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository

// Carga los viajes abiertos del conductor: el principal (preferentemente "in_progress")
// y, si el principal está en curso, otro viaje como encolado.
internal suspend fun loadActiveRides(
    activeRideRepository: ActiveRideRepository,
    activeRideId: MutableState<String?>,
    activeRideStatus: MutableState<String?>,
    activeRideRequest: MutableState<DriverRideRequest?>,
    queuedRideId: MutableState<String?>,
    queuedRideRequest: MutableState<DriverRideRequest?>,
) {
    // With no signed-in user, nothing loads and every state keeps its previous value.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    // Si falla la consulta se trata como lista vacía.
    val rides: List<ActiveRide> =
        runCatching { activeRideRepository.findOpenRidesForDriver(uid) }.getOrDefault(emptyList())
    // An in-progress ride beats list order. With no rides, the states are left untouched rather
    // than cleared.
    val main = rides.firstOrNull { it.status == "in_progress" } ?: rides.firstOrNull() ?: return
    activeRideId.value = main.rideId
    activeRideStatus.value = main.status
    activeRideRequest.value = main.toDriverRequest()
    if (main.status == "in_progress") {
        // Only the first other ride is queued and later ones are ignored. When main is not in
        // progress, the queued states are left unchanged.
        val queued = rides.firstOrNull { it.rideId != main.rideId }
        if (queued != null) {
            queuedRideId.value = queued.rideId
            queuedRideRequest.value = queued.toDriverRequest()
        }
    }
}
