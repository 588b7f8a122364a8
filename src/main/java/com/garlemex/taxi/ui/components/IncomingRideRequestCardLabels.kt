/*
 * Keeps two RowScope composable lambdas as internal vars, so code in the same module can reassign
 * either label.
 */
package com.garlemex.taxi.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Contenido de los botones Rechazar / Aceptar de la tarjeta de solicitud de viaje entrante.
object IncomingRideRequestCardLabels {
    /**
     * By default it draws bold "Rechazar" with 4 dp of vertical padding; being RowScope-receiving,
     * it can only be invoked from row content.
     */
    internal var reject: @Composable RowScope.() -> Unit = {
        Text("Rechazar", modifier = Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.Bold)
    }

    /**
     * Mirrors reject, drawing bold "Aceptar".
     */
    internal var accept: @Composable RowScope.() -> Unit = {
        Text("Aceptar", modifier = Modifier.padding(vertical = 4.dp), fontWeight = FontWeight.Bold)
    }
}
