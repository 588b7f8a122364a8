/*
 * Shows the current geocode suggestions in a vertical lazy list, one SuggestionItem per entry,
 * passing each row the shared query, selected pin, suggestion list and interaction states plus the
 * map view.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

// ======================================================
//  CONTENIDO DE SUGERENCIAS
// ======================================================
internal class SuggestionsContent(
    private val pinSearchQuery: MutableState<String>,
    private val mapView: MapView,
    private val pinSuggestions: MutableState<List<GeocodeSuggestion>>,
    private val selectedPin: MutableState<Point?>,
    private val hasUserInteractedWithPinSearch: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp)
        ) {
            // The list is read once into a local so the item count and every index lookup use the
            // same list instance while this content is built.
            val suggestions = pinSuggestions.value
            // Rows are addressed by position only, with no keys supplied.
            items(suggestions.size) { index ->
                SuggestionItem(
                    suggestion = suggestions[index],
                    pinSearchQuery = pinSearchQuery,
                    mapView = mapView,
                    selectedPin = selectedPin,
                    pinSuggestions = pinSuggestions,
                    hasUserInteractedWithPinSearch = hasUserInteractedWithPinSearch
                )
            }
        }
    }
}
