/*
 * Replaces the pin suggestion list with the given list in one state write.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

suspend fun applyPinSuggestions(
    newSuggestions: List<GeocodeSuggestion>,
    pinSuggestions: MutableState<List<GeocodeSuggestion>>,
) {
    pinSuggestions.value = newSuggestions
}
