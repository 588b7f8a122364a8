/*
 * Returns a lazy-list item lambda that draws one geocode suggestion as a tappable row with a
 * title, an optional subtitle and a divider. The lambda reads items by position, so each index it
 * gets must fall within items. Tapping a row writes to shared state (the selected pin, the search
 * text, the suggestion list and the interaction flag) and then moves the map camera to the picked
 * point.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView

/**
 * Builds the row for one suggestion.
 */
internal fun SuggestionItemContent(
    items: List<GeocodeSuggestion>,
    pinSearchQuery: MutableState<String>,
    mapView: MapView,
    selectedPin: MutableState<Point?>,
    pinSuggestions: MutableState<List<GeocodeSuggestion>>,
    hasUserInteractedWithPinSearch: MutableState<Boolean>
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val element = items[index]
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable {
                    // A tap sets the pin to this suggestion's point, puts its title in the search
                    // text, empties the suggestion list and sets the interaction flag back to
                    // false.
                    selectedPin.value = element.point
                    pinSearchQuery.value = element.title
                    pinSuggestions.value = emptyList()
                    hasUserInteractedWithPinSearch.value = false

                    // Zoom 15 frames the picked point closer than the zoom of 12 used for
                    // the fallback location.
                    mapView.mapboxMap.setCamera(
                        CameraOptions.Builder()
                            .center(element.point)
                            .zoom(15.0)
                            .build()
                    )
                }
                .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = element.title,
            color = Color(0xFF1C1C1E),
            style = MaterialTheme.typography.bodyMedium
        )
        // The second line is drawn only when the suggestion has a subtitle; otherwise the row
        // shows just the title above the divider.
        if (element.subtitle != null) {
            Text(
                text = element.subtitle,
                color = Color(0xFF8E8E93),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    Divider(
        color = Color(0xFFE5E5EA),
        thickness = 1.dp,
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}
