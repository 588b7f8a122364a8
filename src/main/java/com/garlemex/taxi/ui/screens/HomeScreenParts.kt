/*
 * Compose pieces for the home screen: a rounded search field, a geocode suggestion list, chip and
 * button labels, and the ride-options sheet. None of them keeps shared state of its own. Callers
 * pass in MutableState holders and callbacks, and each piece reads or writes them directly, so a
 * tap here is seen by every composable holding the same holder. The ride sheet is returned as a
 * ColumnScope lambda over those holders. Its request button takes origin and destination, starts
 * the ride request in the given coroutine scope, and shows a busy state until the request returns.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.data.PaymentPreferences
import com.garlemex.taxi.repositories.RideRequestRepository
import com.garlemex.taxi.ui.formatSoles
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import kotlin.math.roundToInt

/**
 * Dark blue used for the ride sheet title.
 */
internal val BluePrimary = Color(0xFF1E1F47)

// Textos de los botones del diálogo "¿Cancelar viaje?"
internal object CancelRideDialogLabels {
    // Both labels are kept as RowScope slot lambdas, so any button slot expecting RowScope content
    // can take them as they are; the confirm text uses a red tone to mark the destructive choice.
    val confirm: @Composable RowScope.() -> Unit = { Text("Sí, cancelar", color = Color(0xFFB42318)) }
    val dismiss: @Composable RowScope.() -> Unit = { Text("No") }
}

/**
 * Stateless search field: the caller owns the query and focus handling. The clear button appears
 * only when showClearButton is true and the query is not empty. The default onClear sends an empty
 * string through onQueryChange, so clearing follows the same path as typing. Focus changes are
 * reported as a plain Boolean through onFocusChanged.
 */
@Composable
internal fun HeaderSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "¿A dónde vas?",
    showClearButton: Boolean = false,
    onClear: () -> Unit = { onQueryChange("") },
) {
    // Passing null for trailingIcon removes that slot entirely instead of leaving an empty gap;
    // the transparent indicator colors hide the underline so only the white 28 dp rounded shape
    // shows.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth().onFocusChanged { onFocusChanged(it.isFocused) },
        placeholder = { Text(hint) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = if (showClearButton && query.isNotEmpty()) {
            { IconButton(onClick = onClear) { Icon(Icons.Default.Close, contentDescription = "Borrar") } }
        } else null,
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

// Elegir una sugerencia fija el destino, centra el mapa y abre la selección con el marcador.
@Composable
internal fun SearchSuggestionsList(
    suggestions: MutableState<List<GeocodeSuggestion>>,
    mapView: MapView,
    searchQueryState: MutableState<String>,
    isSelectingDestination: MutableState<Boolean>,
    selectedDestination: MutableState<Point?>,
) {
    LazyColumn(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // The list is read once per composition of this content lambda, so the row count and the
        // index lookups below always come from the same snapshot.
        val list = suggestions.value
        items(list.size) { index ->
            val s = list[index]
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The chosen title replaces the query, so the field shows the picked place
                        // instead of the partial text.
                        searchQueryState.value = s.title
                        // Clearing the suggestions collapses this list on the next recomposition.
                        suggestions.value = emptyList()
                        // The destination is set before selection mode turns on, so anything
                        // reacting to isSelectingDestination already sees the new point.
                        selectedDestination.value = s.point
                        // The camera jumps straight to the suggestion at zoom 15, without
                        // animation.
                        mapView.mapboxMap.setCamera(CameraOptions.Builder().center(s.point).zoom(15.0).build())
                        isSelectingDestination.value = true
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(s.title, color = Color(0xFF1C1C1E), style = MaterialTheme.typography.bodyMedium)
                // The subtitle line appears only when the suggestion has one.
                s.subtitle?.let { Text(it, color = Color(0xFF8E8E93), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * Wraps one suggestion in a one-element list for SuggestionItemContent and invokes its result with
 * this item scope and index 0. Index 0 therefore always refers to this suggestion.
 */
@Composable
internal fun LazyItemScope.SuggestionItem(
    suggestion: GeocodeSuggestion,
    pinSearchQuery: MutableState<String>,
    mapView: MapView,
    selectedPin: MutableState<Point?>,
    pinSuggestions: MutableState<List<GeocodeSuggestion>>,
    hasUserInteractedWithPinSearch: MutableState<Boolean>
) {
    SuggestionItemContent(
        listOf(suggestion), pinSearchQuery, mapView, selectedPin, pinSuggestions, hasUserInteractedWithPinSearch
    )(this, 0)
}

/**
 * The chip label reflects the caller's isSelectingDestination flag. A tap only calls the toggle
 * callback, so the caller decides what the new state is.
 */
@Composable
internal fun ShortcutRowHeader(isSelectingDestination: Boolean, onToggleSelectingDestination: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        AssistChip(
            onClick = onToggleSelectingDestination,
            label = { Text(if (isSelectingDestination) "Cancelar selección" else "Elegir destino en el mapa") },
            leadingIcon = { Icon(Icons.Default.Place, contentDescription = null) },
            colors = AssistChipDefaults.assistChipColors(containerColor = Color.White.copy(alpha = 0.9f))
        )
    }
}

/**
 * Shows "Cancelando…" while a cancellation is in flight, and the normal cancel label otherwise.
 */
@Composable
internal fun CancelButtonContent(isCancelling: Boolean) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
        Text(if (isCancelling) "Cancelando…" else "Cancelar viaje", fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun RequestAnotherRideLabel() {
    Text("Pedir otro viaje")
}

// Contenido de la tarjeta de opciones: tipo de viaje con tarifa y tiempo, método de pago y solicitud.
internal fun HomeScreenRideSheetContent(
    estimatedFare: Double,
    durationMin: Double,
    selectedRideOptionName: MutableState<String>,
    scope: CoroutineScope,
    paymentPreferences: PaymentPreferences,
    context: Context,
    httpClient: OkHttpClient,
    mapboxToken: String,
    selectedPaymentMethod: MutableState<String>,
    userLocation: MutableState<Point?>,
    confirmedDestination: MutableState<Point?>,
    routeDistanceMeters: MutableState<Double?>,
    routeDurationSeconds: MutableState<Double?>,
    pickupLocation: MutableState<Point?>,
    errorMessage: MutableState<String?>,
    rideRequestRepository: RideRequestRepository,
    originAddress: MutableState<String>,
    destinationAddress: MutableState<String>,
    estimatedPrice: MutableState<Double>,
    currentRideRequestId: MutableState<String?>,
    isSearchingDriver: MutableState<Boolean>,
    isRideOptionsVisible: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    var sending by remember { mutableStateOf(false) }
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The selection, payment method and error state all live in caller-owned holders. The only
        // local state is the sending flag remembered above, which resets when this content leaves
        // composition.
        Text("Elige tu viaje", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, color = BluePrimary)
        // All three hard-coded options show the same durationMin and estimatedFare. They differ
        // only by name, which is what gets stored in selectedRideOptionName and later sent with
        // the request.
        listOf("Intu", "espera y ahorra", "Intu Colectivo").forEach { option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (selectedRideOptionName.value == option) Color(0xFFE6F4F3) else Color.Transparent,
                        RoundedCornerShape(14.dp)
                    )
                    .clickable { selectedRideOptionName.value = option }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(option, fontWeight = FontWeight.SemiBold)
                    // roundToInt rounds half up, so 12.5 shows as "13 min". durationMin must not
                    // be NaN, because roundToInt throws on NaN.
                    Text("${durationMin.roundToInt()} min", color = Color(0xFF5F6570), style = MaterialTheme.typography.bodySmall)
                }
                Text(formatSoles(estimatedFare), fontWeight = FontWeight.Bold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first value of each pair is the key stored in selectedPaymentMethod and saved.
            // The second is only the visible chip label.
            listOf("cash" to "Efectivo", "yape_plin" to "Yape / Plin").forEach { (method, label) ->
                FilterChip(
                    selected = selectedPaymentMethod.value == method,
                    onClick = {
                        selectedPaymentMethod.value = method
                        scope.launch { savePaymentMethod(paymentPreferences, method) }
                    },
                    label = { Text(label) }
                )
            }
        }
        // The error text shows whenever errorMessage is non-null, so whatever sets it controls
        // when it disappears.
        errorMessage.value?.let { Text(it, color = Color(0xFFB42318), style = MaterialTheme.typography.bodySmall) }
        // A picked pickup point takes precedence over the device location. For example, with
        // pickupLocation null and userLocation set, the user's location is the origin.
        val origin = pickupLocation.value ?: userLocation.value
        val destination = confirmedDestination.value
        Button(
            onClick = {
                sending = true
                scope.launch {
                    // The button is disabled while origin or destination is null, which is what
                    // the non-null assertions rely on. A missing route distance or duration is
                    // sent as 0.0. The remaining holders are passed so requestRide can update
                    // addresses, price, request id, search flags and the error.
                    requestRide(
                        context, httpClient, mapboxToken, origin!!, destination!!,
                        routeDistanceMeters.value ?: 0.0, routeDurationSeconds.value ?: 0.0, rideRequestRepository,
                        selectedRideOptionName.value, originAddress, destinationAddress, estimatedPrice,
                        selectedPaymentMethod, currentRideRequestId, isSearchingDriver, isRideOptionsVisible, errorMessage
                    )
                    // Resetting the flag after requestRide returns re-enables the button and
                    // restores its normal label.
                    sending = false
                }
            },
            enabled = !sending && origin != null && destination != null,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF08817E))
        ) { Text(if (sending) "Solicitando…" else "Solicitar viaje") }
    }
}
