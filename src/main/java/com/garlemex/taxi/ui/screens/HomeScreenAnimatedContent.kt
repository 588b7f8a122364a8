/*
 * Draws the home screen's top header as one centred column: a title and greeting, a search bar, a
 * suggestion dropdown and a shortcut row. The caller owns every MutableState passed in. The search
 * bar writes the query and focus into them, SearchSuggestionsList receives the same holders, and
 * the shortcut row flips the destination-selection flag. Because the header reads .value here, it
 * recomposes when any of them change. While the keyboard is up, the title and greeting are dropped
 * to leave room for the search area.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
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

/**
 * Holds state holders plus a plain isKeyboardVisible Boolean; that flag is fixed for the instance,
 * so showing a keyboard change needs a new instance, while the MutableState fields update in
 * place.
 */
internal class HomeScreenAnimatedContent(
    private val isKeyboardVisible: Boolean,
    private val greetingName: MutableState<String>,
    private val searchQuery: MutableState<String>,
    private val isSearchFocused: MutableState<Boolean>,
    private val suggestions: MutableState<List<GeocodeSuggestion>>,
    private val mapView: MapView,
    private val isSelectingDestination: MutableState<Boolean>,
    private val selectedDestination: MutableState<Point?>
) {
    /**
     * The operator invoke lets an instance be called like a composable function, for example
     * content(scope) inside an AnimatedVisibility block.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 45.dp, end = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With the keyboard hidden the header shows the 32sp title, a 30dp gap, the greeting
            // and a 40dp gap; with it shown only a 12dp gap stays above the search bar.
            if (!isKeyboardVisible) {
                Text(
                    "intu",
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
                Spacer(Modifier.height(30.dp))
                // A blank or whitespace-only name gives the plain greeting; any non-blank name is
                // placed between the comma and the exclamation mark.
                Text(
                    if (greetingName.value.isBlank())
                        "¡Hola!"
                    else
                        "¡Hola, ${greetingName.value}!",
                    color = Color.White,
                    fontSize = 24.sp,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(40.dp))
            } else {
                Spacer(Modifier.height(12.dp))
            }
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The bar keeps no text of its own: each keystroke goes through onQueryChange into
                // searchQuery, and the new value comes back as query on recomposition.
                HeaderSearchBar(
                    query = searchQuery.value,
                    onQueryChange = { searchQuery.value = it },
                    onFocusChanged = { isSearchFocused.value = it },
                    modifier = Modifier.padding(
                        start = 8.dp,
                        end = 8.dp
                    )
                )
                // The card exists only while the list is non-empty, so clearing suggestions
                // removes it.
                if (suggestions.value.isNotEmpty()) {
                    // Box stacks its children from the same top-left origin, so the card would
                    // start where the bar starts; offset moves it 56dp down without changing the
                    // Box's measured size, letting it overlap the content below instead of pushing
                    // the rest of the column down.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .offset(y = 56.dp)
                            .shadow(elevation = 4.dp, shape = RoundedCornerShape(12.dp)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
                    ) {
                        // Passes the state holders themselves rather than their values, so the
                        // list can write back to them.
                        SearchSuggestionsList(
                            suggestions = suggestions,
                            mapView = mapView,
                            searchQueryState = searchQuery,
                            isSelectingDestination = isSelectingDestination,
                            selectedDestination = selectedDestination,
                        )
                    }
                }
            }

            Spacer(Modifier.height(30.dp))
            // The toggle reads the current value and writes its negation, so each tap switches
            // selection mode on or off.
            ShortcutRowHeader(
                isSelectingDestination = isSelectingDestination.value,
                onToggleSelectingDestination = {
                    isSelectingDestination.value = !isSelectingDestination.value
                }
            )
        }
    }

}
