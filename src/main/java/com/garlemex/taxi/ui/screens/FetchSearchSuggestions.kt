/*
 * Sends one geocoding request, turns each returned feature into a GeocodeSuggestion and writes the
 * list on the main dispatcher. The blocking execute call runs on the caller's dispatcher, so
 * searchDebounceEffect wraps it in Dispatchers.IO. Any exception gives an empty list, and that
 * empty list still replaces the current suggestions.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

suspend fun fetchSearchSuggestions(
    url: String,
    httpClient: OkHttpClient,
    suggestions: MutableState<List<GeocodeSuggestion>>,
) {
    val request = Request.Builder().url(url).get().build()
    val results = try {
        // A failed response or a missing body becomes an empty object, which yields zero features
        // instead of an error.
        val json = httpClient.newCall(request).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string() ?: "{}" else "{}"
        }
        val features = JSONObject(json).optJSONArray("features")
        (0 until (features?.length() ?: 0)).map { i ->
            val f = features!!.getJSONObject(i)
            val name = f.optString("text")
            val address = f.optString("address")
            val center = f.optJSONArray("center")
            // The 0.0 fallback applies only when the center array is missing; center lists
            // longitude first, then latitude.
            val lng = center?.optDouble(0) ?: 0.0
            val lat = center?.optDouble(1) ?: 0.0
            // Example: address "12" and text "Main St" give "12 Main St"; a blank address leaves
            // only the name.
            val fullName = buildString {
                if (address.isNotBlank()) append("$address ")
                append(name)
            }.trim()
            val context = f.optJSONArray("context")
            val contextParts = mutableListOf<String>()
            for (j in 0 until (context?.length() ?: 0)) {
                val c = context!!.getJSONObject(j)
                val id = c.optString("id")
                val text = c.optString("text")
                // Keeps only place, locality and neighborhood entries that have non-blank text, in
                // the order the context lists them.
                if ((id.startsWith("place.") || id.startsWith("locality.") || id.startsWith("neighborhood."))
                    && !id.startsWith("region.") && !id.startsWith("postcode.")
                    && !id.startsWith("country.") && !id.startsWith("district.")
                    && text.isNotBlank()
                ) {
                    contextParts.add(text)
                }
            }
            // Example: neighborhood "Soho" followed by place "London" gives "Soho, London"; with
            // no kept entries the subtitle is null.
            val contextText = if (contextParts.isNotEmpty()) contextParts.joinToString(", ") else null
            GeocodeSuggestion(
                title = fullName,
                subtitle = contextText,
                point = Point.fromLngLat(lng, lat),
            )
        }
    } catch (_: Exception) { emptyList() }

    // The fetch may run on IO, so the state write is moved back to Main.
    withContext(Dispatchers.Main) {
        applySearchSuggestions(results, suggestions)
    }
}
