/*
 * Renders the pickup button label inside a row and reads shared pickup state, so the text updates
 * whenever that location is set or cleared.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point

internal class HomeScreenPickupButtonLabel(
    private val pickupLocation: MutableState<Point?>
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null pickup shows the choosing wording, and any set point shows the changing wording.
        Text(if (pickupLocation.value == null) "Elegir punto de recojo" else "Cambiar punto de recojo")
    }
}
