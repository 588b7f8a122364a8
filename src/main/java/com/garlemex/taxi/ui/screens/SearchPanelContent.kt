/*
 * Renders the pin-search panel: a back card at the top that leaves pin selection, and below it a
 * header search bar whose text edits pinSearchQuery, with a suggestion card underneath. All state
 * lives in MutableState objects handed in by the caller, so each write here triggers recomposition
 * wherever those states are read. The interaction flag ties the pieces together: typing or
 * focusing sets it, clearing or going back resets it, and the suggestion card appears only while
 * it is set and pinSuggestions has entries. Suggestion rows are delegated to SuggestionsContent,
 * which receives the same states and the map view.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView


// ======================================================
//  CONTENIDO DEL PANEL DE BÚSQUEDA PRINCIPAL
// ======================================================
internal class SearchPanelContent(
    private val searchQuery: MutableState<String>,
    private val pinSearchQuery: MutableState<String>,
    private val isSelectingPin: MutableState<Boolean>,
    private val selectedPin: MutableState<Point?>,
    private val pinSuggestions: MutableState<List<GeocodeSuggestion>>,
    private val hasUserInteractedWithPinSearch: MutableState<Boolean>,
    private val isPinSearchFocused: MutableState<Boolean>,
    private val mapView: MapView
) {
    /**
     * Declared as an operator so an instance is called like a function, as in
     * SearchPanelContent(...)(); it reads state values directly, so any change to them recomposes
     * this panel.
     */
    @Composable
    operator fun invoke() {
        // The back card aligns to the start edge, while the inner column spans the full width and
        // centers the search bar horizontally.
        Column(modifier = Modifier) {
            // Botón "Volver" simple
            Card(
                modifier = Modifier
                    .align(Alignment.Start)
                    .padding(start = 16.dp, top = 16.dp)
                    .size(40.dp)
                    .clickable {
                        // Back ends pin selection and resets every pin-search field, so
                        // reopening starts with no point, empty queries and no suggestions.
                        isSelectingPin.value = false
                        // searchQuery is emptied here as well, while isPinSearchFocused is left
                        // untouched; in this panel only the focus callback below changes it.
                        selectedPin.value = null
                        searchQuery.value = ""
                        pinSearchQuery.value = ""
                        pinSuggestions.value = emptyList()
                        hasUserInteractedWithPinSearch.value = false
                    },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.9f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = "←",
                        color = BluePrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // HeaderSearchBar y sugerencias
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 🔍 HEADER SEARCH BAR
                HeaderSearchBar(
                    query = pinSearchQuery.value,
                    onQueryChange = {
                        pinSearchQuery.value = it
                        hasUserInteractedWithPinSearch.value = true
                    },
                    onFocusChanged = { isFocused: Boolean ->
                         isPinSearchFocused.value = isFocused
                         if (isFocused) {
                            // Solo marcar que el usuario está interactuando
                            hasUserInteractedWithPinSearch.value = true
                         }
                     },
                    modifier = Modifier.padding(horizontal = 8.dp),
                    hint = "Dirección del marcador",
                    showClearButton = true,
                    onClear = {
                        pinSearchQuery.value = ""
                        pinSuggestions.value = emptyList()
                        hasUserInteractedWithPinSearch.value = false
                    },
                )

                // ✅ MOSTRAR SUGERENCIAS SOLO CUANDO HAY SUGERENCIAS Y USUARIO INTERACTÚA
                if (pinSuggestions.value.isNotEmpty() && hasUserInteractedWithPinSearch.value) {
                    // Both conditions are needed: after onClear or Back the flag is false, so even
                    // if pinSuggestions is filled again the card stays hidden until the user types
                    // or focuses the bar, which sets the flag back to true.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .offset(y = 8.dp)
                            .shadow(4.dp, RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                    ) {
                        // A fresh SuggestionsContent is built on every recomposition and invoked
                        // at once; it holds references to the same MutableState objects, so
                        // whatever it writes to selectedPin, the query or the list is seen by this
                        // panel on its next recomposition.
                        SuggestionsContent(
                            pinSearchQuery = pinSearchQuery,
                            mapView = mapView,
                            pinSuggestions = pinSuggestions,
                            selectedPin = selectedPin,
                            hasUserInteractedWithPinSearch = hasUserInteractedWithPinSearch
                        )()
                    }
                }
            }
        }
    }
}
