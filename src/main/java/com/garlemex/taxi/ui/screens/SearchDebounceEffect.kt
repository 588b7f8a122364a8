/*
 * Debounces the destination search, then fetches suggestions for the trimmed query inside a
 * 15-mile box around the user.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

suspend fun searchDebounceEffect(
    mapboxToken: String,
    isSelectingDestination: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    userLocation: MutableState<Point?>,
    httpClient: OkHttpClient,
    suggestions: MutableState<List<GeocodeSuggestion>>,
) {
    // Example: the query "a " trims to "a", which has length 1, so the suggestions are cleared.
    if (isSelectingDestination.value || searchQuery.value.trim().length < 2) {
        suggestions.value = emptyList()
        return
    }
    // If the caller cancels this coroutine during the wait, no request is sent.
    delay(300L)
    // When the location is unknown, nothing is fetched and the old suggestions stay.
    val loc = userLocation.value ?: return
    val bbox = computeBBoxMiles(loc, 15.0)
    val url = buildGeocodingUrl(mapboxToken, searchQuery.value.trim(), loc, bbox)
    // Runs in this effect, so a newer query cancels it before an older answer is written.
    withContext(Dispatchers.IO) {
        fetchSearchSuggestions(url, httpClient, suggestions)
    }
}
