/*
 * Returns, rather than draws, a ColumnScope content lambda for the driver data card. All
 * MutableState reads happen only when a caller composes that lambda. The lambda stacks a circular
 * car badge, a title and the form. The title and form appear with staggered enter animations,
 * driven by the titleVisible and contentVisible flags. Every other state holder and callback goes
 * unchanged to DriverDataCollectionForm, so the form reads and writes the same state objects that
 * the caller owns.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.garlemex.taxi.auth.DriverProfile

// Content of the card in DriverDataCollectionScreen: car badge, animated title and animated form.
internal fun driverDataCollectionCardContent(
    titleVisible: MutableState<Boolean>,
    contentVisible: MutableState<Boolean>,
    isConversion: Boolean,
    vehicleBrandsByType: Map<String, List<String>>,
    vehicleModelsByBrand: Map<String, List<String>>,
    buttonsVisible: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    vehicleType: MutableState<String>,
    vehicleTypes: List<Pair<String, ImageVector>>,
    vehicleBrand: MutableState<String>,
    brandExpanded: MutableState<Boolean>,
    vehicleModel: MutableState<String>,
    isCustomModel: MutableState<Boolean>,
    modelExpanded: MutableState<Boolean>,
    yearExpanded: MutableState<Boolean>,
    vehicleYear: MutableState<String>,
    years: List<String>,
    licensePlate: MutableState<String>,
    documentNumber: MutableState<String>,
    driverLicense: MutableState<String>,
    onSubmit: (DriverProfile) -> Unit,
    onCancel: () -> Unit
): @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The badge is a fixed 60dp square. Passing CircleShape to background paints the two-color
        // radial gradient only inside the inscribed circle.
        Box(
            modifier = Modifier
                .size(60.dp)
                .background(
                    Brush.radialGradient(listOf(Color(0xFF08817E), Color(0xFF0FB9B1))),
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it. At 30dp it fills half the badge width.
            Icon(
                Icons.Default.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White
            )
        }
        // Only the enter transition is given, so turning the flag off falls back to the default
        // exit transition. The slide starts one eighth of the title's height lower: an 80px title
        // begins 10px down and rises after a 150ms delay over 800ms.
        AnimatedVisibility(
            visible = titleVisible.value,
            enter = fadeIn(tween(800, 150, FastOutSlowInEasing)) +
                slideInVertically(tween(800, 150, FastOutSlowInEasing)) { it / 8 }
        ) {
            // isConversion passes straight through, so the title can differ between conversion and
            // non-conversion flows.
            DriverDataCollectionTitle(isConversion)
        }
        // The form waits 350ms and runs for 700ms. If both flags flip in the same frame, it starts
        // 200ms after the title and finishes at 1050ms versus 950ms.
        AnimatedVisibility(
            visible = contentVisible.value,
            enter = fadeIn(tween(700, 350, FastOutSlowInEasing)) +
                slideInVertically(tween(700, 350, FastOutSlowInEasing)) { it / 10 }
        ) {
            // Arguments are positional and many share the type MutableState<Boolean>, so a
            // reordering here would still compile but wire the wrong state.
            DriverDataCollectionForm(
                vehicleBrandsByType,
                vehicleModelsByBrand,
                buttonsVisible,
                expanded,
                vehicleType,
                vehicleTypes,
                vehicleBrand,
                brandExpanded,
                vehicleModel,
                isCustomModel,
                modelExpanded,
                yearExpanded,
                vehicleYear,
                years,
                licensePlate,
                documentNumber,
                driverLicense,
                onSubmit,
                onCancel,
                isConversion
            )
        }
    }
}
