package com.garlemex.taxi.ui.components

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.ui.formatSoles
import java.util.Locale

// Tarjeta de una solicitud de viaje entrante: pasajero, recojo, destino y distancia al recojo.
@Composable
fun IncomingRideRequestCard(
    request: DriverRideRequest,
    driverLatitude: Double,
    driverLongitude: Double,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    val meters = FloatArray(1)
    Location.distanceBetween(driverLatitude, driverLongitude, request.originLatitude, request.originLongitude, meters)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(request.userPhotoUrl, 48.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(request.userName.ifBlank { "Pasajero" }, fontWeight = FontWeight.SemiBold, color = Color(0xFF1E1F47))
                    Text(
                        "A %.1f km del recojo".format(Locale.US, meters[0] / 1000f),
                        color = Color(0xFF5F6570),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Text("Recojo: ${request.originAddress}", style = MaterialTheme.typography.bodyMedium)
            Text("Destino: ${request.destinationAddress}", style = MaterialTheme.typography.bodyMedium)
            val payment = if (request.paymentMethod == "yape_plin") "Yape/Plin" else "Efectivo"
            Text("${formatSoles(request.price)} · $payment", fontWeight = FontWeight.Bold, color = Color(0xFF08817E))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB42318)),
                    content = IncomingRideRequestCardLabels.reject
                )
                Button(
                    onClick = onAccept,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF08817E)),
                    content = IncomingRideRequestCardLabels.accept
                )
            }
        }
    }
}
