/*
 * Runs a blocking HTTP GET for a geocoding URL and turns the returned "features" array into
 * GeocodeSuggestion items. It then writes the list to a Compose state on the main thread. A
 * non-success status, a missing body or a failure during the call or parsing all leave an empty
 * list in the state instead of throwing. execute() blocks the calling thread.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchPinSuggestions(
    url: String,
    httpClient: OkHttpClient,
    pinSuggestions: MutableState<List<GeocodeSuggestion>>
) {
    val req = Request.Builder().url(url).get().build()
    val suggestions = try {
        httpClient.newCall(req).execute().use { resp ->
            val body = if (resp.isSuccessful) resp.body?.string() ?: "{}" else "{}"
            val feats = JSONObject(body).optJSONArray("features")
            val n = feats?.length() ?: 0
            buildList(n) {
                for (i in 0 until n) {
                    val f = feats!!.getJSONObject(i)
                    val text = f.optString("text")
                    val address = f.optString("address")
                    val center = f.optJSONArray("center")
                    // A missing "center" array falls back to 0.0, which places the point at
                    // longitude 0, latitude 0.
                    val lng = center?.optDouble(0) ?: 0.0
                    val lat = center?.optDouble(1) ?: 0.0
                    val street = buildString {
                        // For example, address "12" and text "Main St" give "12 Main St". trim()
                        // removes the trailing space when text is empty.
                        if (address.isNotBlank()) append("$address ")
                        append(text)
                    }.trim()
                    // Keep only place/locality/neighborhood names from the context as the secondary line
                    val ctxSecondary = buildList {
                        val contexts = f.optJSONArray("context")
                        for (j in 0 until (contexts?.length() ?: 0)) {
                            val c = contexts!!.getJSONObject(j)
                            val id = c.optString("id")
                            val ctext = c.optString("text")
                            val isPlaceLevel = id.startsWith("place.") || id.startsWith("locality.") || id.startsWith("neighborhood.")
                            val isStateCountry = id.startsWith("region.") || id.startsWith("postcode.") || id.startsWith("country.") || id.startsWith("district.")
                            if (isPlaceLevel && !isStateCountry && ctext.isNotBlank()) add(ctext)
                        }
                    }
                    // Matching context names are joined with ", ", so "Downtown" and "Springfield"
                    // give "Downtown, Springfield". With no match the secondary line is null.
                    add(GeocodeSuggestion(street, ctxSecondary.takeIf { it.isNotEmpty() }?.joinToString(", "), Point.fromLngLat(lng, lat)))
                }
            }
        }
    } catch (e: Exception) { emptyList() }
    // The state is written on Main because this function is called from an IO context.
    withContext(Dispatchers.Main) {
        pinSuggestions.value = suggestions
    }
}
