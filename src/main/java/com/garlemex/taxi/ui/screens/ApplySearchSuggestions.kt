/*
 * Replaces the search suggestions in one write; fetchSearchSuggestions calls this on the main
 * dispatcher.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

suspend fun applySearchSuggestions(
    newSuggestions: List<GeocodeSuggestion>,
    suggestions: MutableState<List<GeocodeSuggestion>>,
) {
    suggestions.value = newSuggestions
}
