/*
 * Renders the Trips destination by passing the padding and the current driver-mode value to
 * TripsScreenEnhanced. Reading isDriverMode.value here recomposes the screen whenever the mode
 * changes.
 */
package com.garlemex.taxi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.garlemex.taxi.ui.screens.TripsScreenEnhanced

@Composable
internal fun AnimatedContentScope.TripsRouteContent(
    innerPadding: PaddingValues,
    isDriverMode: MutableState<Boolean>,
    backStackEntry: NavBackStackEntry
) {
    TripsScreenEnhanced(paddingValues = innerPadding, isDriverMode = isDriverMode.value)
}
