package com.garlemex.taxi.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage

// Muestra la foto de perfil si existe url válida, o el ícono por defecto si no.
// Si enlargeOnClick = true, tap la amplía.
// Siempre deja el ícono de fondo por debajo de la imagen para que Coil pueda cubrir.
@Composable
fun Avatar(
    url: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    enlargeOnClick: Boolean = false,
    contentDescription: String = "Foto de perfil"
) {
    // Uses remember, not rememberSaveable, so the enlarged dialog closes on a configuration
    // change.
    var showLarge by remember { mutableStateOf(false) }
    // Blank strings count as no URL, so they show only the icon and disable tap-to-enlarge.
    val hasUrl = !url.isNullOrBlank()
    // Click is attached only when a URL exists, so the dialog never opens with nothing to load.
    val clickModifier = if (enlargeOnClick && hasUrl) Modifier.clickable { showLarge = true } else Modifier

    // Clip comes before background and clickable, so both the fill and the touch ripple stay
    // circular. The icon is 55% of size, e.g. 48.dp gives 26.4.dp.
    Box(
        modifier = modifier.size(size)
            .clip(CircleShape)
            .background(Color(0xFFE6F4F3))
            .then(clickModifier),
        contentAlignment = Alignment.Center
    ) {
        // Fallback: ícono de persona en el fondo. Solo visible si falta url o Coil falla.
        Icon(Icons.Default.Person, contentDescription = null,
            modifier = Modifier.size(size * 0.55f), tint = Color(0xFF08817E))
        // Drawn after the icon, so a loaded image covers it.
        if (hasUrl) {
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
    }

    if (showLarge) {
        // Tapping outside or on the image both close it.
        Dialog(onDismissRequest = { showLarge = false }) {
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier
                    .size(280.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable { showLarge = false },
                contentScale = ContentScale.Crop
            )
        }
    }
}
