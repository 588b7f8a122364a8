/*
 * Gives a "Luego" button that closes the pending rating prompt by clearing the shared ride-to-rate
 * state, so no rating is saved.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garlemex.taxi.models.DriverRideRequest


@Composable
internal fun RideRateButton(rideToRate: MutableState<Pair<String, DriverRideRequest>?>) {
    TextButton(onClick = { rideToRate.value = null }) { Text("Luego") }
}
