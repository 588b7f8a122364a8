/*
 * Helpers for the passenger home screen: clearing ride state, rating a finished ride, following a
 * ride request's status, calling Mapbox geocoding, measuring coordinates and drawing the driver
 * marker. The screen owns the MutableState holders and passes them in, so resetRideState,
 * RideStatusCollector and the submitRating callback write the same state the UI reads.
 * RideStatusCollector collects a flow of ActiveRide? and ignores every emission while
 * isCancellingRide is true, leaving the cancelling code to clear state. computeBBoxMiles produces
 * the bbox string that buildGeocodingUrl expects.
 */
package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.ApiHosts
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.RideHistoryRepository
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Deja el viaje del pasajero como al abrir la pantalla: sin búsqueda, destino, ruta ni conductor.
internal fun resetRideState(
    isSearchingDriver: MutableState<Boolean>,
    currentRideRequestId: MutableState<String?>,
    activeRide: MutableState<ActiveRide?>,
    driverLocation: MutableState<GeoPoint?>,
    searchQuery: MutableState<String>,
    selectedDestination: MutableState<Point?>,
    pickupLocation: MutableState<Point?>,
    confirmedDestination: MutableState<Point?>,
    confirmedDestOffset: MutableState<Offset?>,
    routePoints: MutableState<List<Point>>,
    routeDistanceMeters: MutableState<Double?>,
    routeDurationSeconds: MutableState<Double?>,
    suggestions: MutableState<List<GeocodeSuggestion>>,
) {
    isSearchingDriver.value = false
    currentRideRequestId.value = null
    activeRide.value = null
    driverLocation.value = null
    // The query and the suggestions are cleared together so the search box and its dropdown both
    // start empty.
    searchQuery.value = ""
    selectedDestination.value = null
    pickupLocation.value = null
    confirmedDestination.value = null
    confirmedDestOffset.value = null
    routePoints.value = emptyList()
    routeDistanceMeters.value = null
    routeDurationSeconds.value = null
    suggestions.value = emptyList()
}

// La estrella elegida se muestra al instante; si no se guarda, vuelve a 0 para reintentar.
internal suspend fun submitRating(ride: ActiveRide, star: Int, context: Context, setSelectedStar: (Int) -> Unit) {
    // The star shows before the save finishes; any exception from rate takes the failure branch,
    // which resets it to 0 and shows the exception's message, or a fallback text if it has none.
    setSelectedStar(star)
    runCatching { RideHistoryRepository().rate(ride.rideId, star) }
        .onSuccess { Toast.makeText(context, "¡Gracias por calificar!", Toast.LENGTH_SHORT).show() }
        .onFailure {
            setSelectedStar(0)
            Toast.makeText(context, it.message ?: "No se pudo guardar la calificación", Toast.LENGTH_LONG).show()
        }
}

// Sigue la solicitud: null mientras ningún conductor la tiene (también si el conductor la suelta).
internal class RideStatusCollector(
    private val context: Context,
    private val activeRide: MutableState<ActiveRide?>,
    private val driverLocation: MutableState<GeoPoint?>,
    private val isSearchingDriver: MutableState<Boolean>,
    private val isCancellingRide: MutableState<Boolean>,
    private val currentRideRequestId: MutableState<String?>
) : FlowCollector<ActiveRide?> {
    override suspend fun emit(value: ActiveRide?) {
        // Durante la cancelación del pasajero, cancelCurrentRide deja el estado limpio.
        if (isCancellingRide.value) return
        // A cancelled ride clears the ride, the driver and the request id and stops searching,
        // with no toast.
        if (value?.status == "cancelled") {
            activeRide.value = null
            driverLocation.value = null
            isSearchingDriver.value = false
            currentRideRequestId.value = null
            return
        }
        // This runs before activeRide is overwritten: an old non-null value followed by a new null
        // one means a driver had the ride and released it.
        if (value == null && activeRide.value != null) {
            Toast.makeText(context, "Tu conductor no podrá llegar. Buscando otro conductor…", Toast.LENGTH_LONG).show()
        }
        activeRide.value = value
        driverLocation.value = value?.driverLocation
        // Null means no driver holds the request, so the screen goes back to searching; any
        // non-null, non-cancelled ride sets this to false.
        isSearchingDriver.value = value == null
    }
}

// Geocodificación inversa: el nombre legible del punto, o null si falla.
internal suspend fun readableAddress(context: Context, httpClient: OkHttpClient, mapboxToken: String, point: Point): String? =
    withContext(Dispatchers.IO) {
        // Any exception becomes null: a network error, a null body, a non-JSON reply or an empty
        // features array. The call runs on Dispatchers.IO because execute blocks.
        runCatching {
            // The Mapbox path takes longitude before latitude; limit=1 keeps a single match, which
            // is read as the first feature's place_name.
            val url = "${ApiHosts.mapbox}/geocoding/v5/mapbox.places/${point.longitude()},${point.latitude()}.json" +
                "?limit=1&language=es&access_token=$mapboxToken"
            httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                JSONObject(resp.body!!.string()).getJSONArray("features").getJSONObject(0).getString("place_name")
            }
        }.getOrNull()
    }

/**
 * The query is URI-encoded because it sits in the path, so a space becomes %20. Proximity also
 * puts longitude first, and bbox is expected as the west,south,east,north string from
 * computeBBoxMiles.
 */
internal fun buildGeocodingUrl(mapboxToken: String, query: String, proximity: Point, bbox: String) =
    "${ApiHosts.mapbox}/geocoding/v5/mapbox.places/${Uri.encode(query)}.json?autocomplete=true&limit=5&language=es" +
        "&proximity=${proximity.longitude()},${proximity.latitude()}&bbox=$bbox&access_token=$mapboxToken"

// Caja "oeste,sur,este,norte" de `miles` millas alrededor del centro.
internal fun computeBBoxMiles(center: Point, miles: Double): String {
    // Miles become metres (1609.344 per mile), then degrees of latitude at about 111,320 m per
    // degree; 10 miles gives about 0.1446°.
    val dLat = miles * 1609.344 / 111_320.0
    // A degree of longitude shrinks with cos(latitude), so the east-west half-width grows; at
    // latitude 60 the 0.1446° becomes about 0.289°.
    val dLng = dLat / cos(Math.toRadians(center.latitude()))
    return "${center.longitude() - dLng},${center.latitude() - dLat},${center.longitude() + dLng},${center.latitude() + dLat}"
}

// Distancia en metros (haversine)
internal fun metersBetween(a: Point, b: Point): Double {
    val dLat = Math.toRadians(b.latitude() - a.latitude())
    val dLng = Math.toRadians(b.longitude() - a.longitude())
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(a.latitude())) * cos(Math.toRadians(b.latitude())) * sin(dLng / 2) * sin(dLng / 2)
    // Uses an Earth radius of 6,371,000 m. Two points one degree of latitude apart on the same
    // meridian give h ≈ 7.615e-5 and about 111,195 m.
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

/**
 * Null, out-of-range values and the exact point 0,0 all count as invalid.
 */
internal fun isValidGeoPoint(point: GeoPoint?): Boolean =
    point != null && point.latitude in -90.0..90.0 && point.longitude in -180.0..180.0 &&
        !(point.latitude == 0.0 && point.longitude == 0.0)

// Marcador del conductor: círculo verde azulado con borde blanco.
internal fun createDriverIcon(context: Context): Bitmap {
    // 36 dp is converted to pixels; at density 2.0 that is 72 px.
    val size = (36 * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = android.graphics.Color.WHITE
    // The white disc fills the bitmap first, and the smaller coloured disc, at 0.38 of the size,
    // is drawn over it. That leaves a white ring about 8.6 px wide at 72 px; drawing them in the
    // other order would hide the inner disc.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = 0xFF08817E.toInt()
    canvas.drawCircle(size / 2f, size / 2f, size * 0.38f, paint)
    return bitmap
}

