/*
 * Login entry screen with the app title, a tagline and two full-width buttons over a gradient
 * background. Each button only calls its matching navigation callback, so the Google and phone
 * sign-in flows are whatever the caller wires to them.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.ui.theme.IntuColors
import com.garlemex.taxi.ui.theme.IntuGradientBackground
import com.garlemex.taxi.ui.theme.IntuPrimaryButton
import com.garlemex.taxi.ui.theme.IntuSecondaryButton

/** Pantalla de inicio de sesión: Google o teléfono. */
@Composable
fun LoginScreen(
    onNavigateToGoogle: () -> Unit,
    onNavigateToPhone: () -> Unit,
    onProfileLoaded: () -> Unit,
) {
    IntuGradientBackground(Modifier.fillMaxSize()) {
        // Padding is 32 dp on every side; spacedBy with CenterVertically keeps 16 dp between items
        // and centres the whole group vertically.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Intu Taxi", style = MaterialTheme.typography.displayMedium, color = IntuColors.primaryGradientStart)
            // The text is centred so a wrapped tagline stays aligned under the title.
            Text(
                "Solo trayectos universitarios con verificación",
                style = MaterialTheme.typography.bodyLarge,
                color = IntuColors.textSecondary,
                textAlign = TextAlign.Center
            )
            // Google gets the primary style and phone the secondary one; both stretch to the
            // column width.
            IntuPrimaryButton(onClick = onNavigateToGoogle, modifier = Modifier.fillMaxWidth()) {
                Text("Continuar con Google")
            }
            IntuSecondaryButton(onClick = onNavigateToPhone, modifier = Modifier.fillMaxWidth()) {
                Text("Continuar con teléfono")
            }
        }
    }
}
