/*
 * Renders the body of a passenger's active-ride card: a headline chosen from the ride's status
 * string, an optional security PIN, driver and vehicle details, the fare, the payment method and
 * actions that depend on the status. What it displays comes from the ActiveRide snapshot and
 * ridePin. Most MutableState parameters are not read here; they are passed through so that rating
 * submission and resetRideState can change screen state owned by the caller. Cancelling is offered
 * only while the ride is accepted or arrived. Rating and a new-ride button appear only once it is
 * completed.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.ui.formatSoles
import com.garlemex.taxi.ui.components.Avatar
import com.garlemex.taxi.ui.components.StarRating
import com.mapbox.geojson.Point

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a ColumnScope extension it must be called inside a caller's Column; its own content is laid
 * out in a nested padded Column.
 */
@Composable
internal fun ColumnScope.RideCardContent(
    ride: ActiveRide,
    scope: CoroutineScope,
    context: Context,
    searchQuery: MutableState<String>,
    ridePin: MutableState<String?>,
    isCancellingRide: MutableState<Boolean>,
    showCancelRideDialog: MutableState<Boolean>,
    isSearchingDriver: MutableState<Boolean>,
    currentRideRequestId: MutableState<String?>,
    activeRide: MutableState<ActiveRide?>,
    driverLocation: MutableState<GeoPoint?>,
    selectedDestination: MutableState<Point?>,
    pickupLocation: MutableState<Point?>,
    confirmedDestination: MutableState<Point?>,
    confirmedDestOffset: MutableState<Offset?>,
    routePoints: MutableState<List<Point>>,
    routeDistanceMeters: MutableState<Double?>,
    routeDurationSeconds: MutableState<Double?>,
    suggestions: MutableState<List<GeocodeSuggestion>>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Any status not listed falls to the searching text, so an empty or unrecognised status
        // string shows "Buscando conductor".
        val statusText = when (ride.status) {
            "accepted"    -> "Tu mototaxi está en camino"
            "arrived"     -> "Tu conductor llegó"
            "in_progress" -> "Viaje en curso"
            "completed"   -> "Viaje finalizado"
            else          -> "Buscando conductor"
        }
        Text(statusText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

        // The amber notice needs both conditions, so driverOnOtherTrip is ignored once the driver
        // has arrived or the trip has started.
        if (ride.status == "accepted" && ride.driverOnOtherTrip) {
            Text(
                "Tu conductor está terminando un viaje cercano y luego irá por ti.",
                color = Color(0xFFB45309),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // PIN de seguridad
        val pin = ridePin.value
        // The PIN appears only while it is non-null and the ride is accepted or arrived; it
        // disappears as soon as the status becomes in_progress.
        if (pin != null && (ride.status == "accepted" || ride.status == "arrived")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFE6F4F3), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the label column take all the spare width, which pushes the PIN
                // text to the right edge of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("PIN de seguridad", color = Color(0xFF08817E), fontWeight = FontWeight.SemiBold)
                    Text("Díselo al conductor al subir. No lo compartas antes.", color = Color(0xFF5F6570), style = MaterialTheme.typography.bodySmall)
                }
                Text(pin, color = Color(0xFF1E1F47), fontWeight = FontWeight.Bold, letterSpacing = 6.sp, style = MaterialTheme.typography.headlineMedium)
            }
        }

        // Datos del conductor: foto + nombre + mototaxi.
        if (ride.driverName.isNotBlank() || ride.vehiclePlate.isNotBlank()) {
            // The row is shown when either the name or the plate is present, and the avatar is
            // always included in it, even when only the plate is known.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(
                    url = ride.driverPhotoUrl,
                    size = 56.dp,
                    contentDescription = "Foto del conductor"
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    if (ride.driverName.isNotBlank()) {
                        Text(ride.driverName, fontWeight = FontWeight.SemiBold)
                    }
                    if (ride.vehiclePlate.isNotBlank()) {
                        // Blank parts are dropped before joining, so description "Rojo" with plate
                        // "ABC-123" gives "Mototaxi Rojo · ABC-123", while a blank description
                        // gives "Mototaxi ABC-123".
                        val veh = listOf(ride.vehicleDescription, ride.vehiclePlate)
                            .filter { it.isNotBlank() }.joinToString(" · ")
                        Text(
                            "Mototaxi $veh",
                            color = Color(0xFF5F6570),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        Text("Total: ${formatSoles(ride.fare)}")

        // Muestra el método y, si es Yape/Plin, el número del conductor.
        val paymentInfo = if (ride.paymentMethod == "yape_plin") {
            "Pago por Yape al conductor" +
                if (ride.driverPhone.isNotBlank()) ": ${ride.driverPhone}" else ""
        } else {
            "Pago en efectivo al conductor"
        }
        // Only the exact value "yape_plin" produces the Yape text, and every other payment method,
        // including unknown ones, is shown as cash. The driver's phone is appended only when it is
        // not blank.
        Text(paymentInfo)

        // The button only raises showCancelRideDialog; the cancellation itself is done elsewhere.
        // While isCancellingRide is true it stays disabled, so repeated taps cannot open the
        // dialog again.
        if (ride.status == "accepted" || ride.status == "arrived") {
            OutlinedButton(
                onClick  = { showCancelRideDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled  = !isCancellingRide.value,
                colors   = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318))
            ) { CancelButtonContent(isCancellingRide.value) }
        }

        if (ride.status == "completed") {
            Text("El conductor confirmó que recibió el pago.", color = Color(0xFF08817E))

            // ── Calificación ──────────────────────────────────────────────────
            val rideId = ride.rideId
            // Keying remember on rideId resets the stars to 0 when a different completed ride is
            // shown. The value 0 means not yet rated.
            var selectedStar by remember(rideId) { mutableStateOf(0) }
            Text("¿Cómo estuvo tu viaje?", fontWeight = FontWeight.SemiBold)
            // The handler exists only while selectedStar is 0. selectedStar changes only through
            // the callback given to submitRating, so taps keep launching submissions until that
            // callback sets a nonzero star.
            StarRating(
                rating = selectedStar,
                size = 36.dp,
                onRate = if (selectedStar == 0) ({ star ->
                    scope.launch { submitRating(ride, star, context, { selectedStar = it }) }
                }) else null
            )

            // Thirteen states are passed to resetRideState, but ridePin, isCancellingRide and
            // showCancelRideDialog are not among them.
            Button(
                onClick = {
                    resetRideState(
                        isSearchingDriver, currentRideRequestId, activeRide,
                        driverLocation, searchQuery, selectedDestination, pickupLocation,
                        confirmedDestination, confirmedDestOffset, routePoints,
                        routeDistanceMeters, routeDurationSeconds, suggestions
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { RequestAnotherRideLabel() }
        }
    }
}
