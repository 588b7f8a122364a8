/*
 * Renders one row of the active ride card: a teal location pin followed by the address the driver
 * should head to, chosen by the ride's status. The address text takes the width left after the
 * icon and spacer, and is cut to two lines with an ellipsis. It is a ColumnScope extension, so it
 * can only be called inside a Column.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.models.DriverRideRequest

@Composable
internal fun ColumnScope.EnhancedActiveRideCardRow(
    status: String,
    activeRideRequest: DriverRideRequest
) {
    // Address
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so accessibility services read only the address
        // text beside it.
        Icon(
            imageVector = Icons.Default.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF08817E)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = if (status == "in_progress") {
                activeRideRequest.destinationAddress
            } else {
                activeRideRequest.originAddress
            },
            modifier = Modifier.weight(1f),
            color = Color(0xFF1E1F47),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
