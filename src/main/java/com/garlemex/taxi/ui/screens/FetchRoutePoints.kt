/*
 * Fetches a routing response with OkHttp and turns its coordinate array into map points; network
 * and parse exceptions are caught and end as null.
 */
package com.garlemex.taxi.ui.screens

import com.mapbox.geojson.Point
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Returns the coordinates of the first route's geometry, or null on any failure.
 */
suspend fun fetchRoutePoints(httpClient: OkHttpClient, url: String): List<Point>? =
    runCatching {
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // A null body becomes empty text, which fails to parse and so yields null.
            val body = response.body?.string().orEmpty()
            val routes = JSONObject(body).optJSONArray("routes") ?: return@use null
            val geometryNode = routes.optJSONObject(0)?.optJSONObject("geometry") ?: return@use null
            val coordinates = geometryNode.optJSONArray("coordinates") ?: return@use null
            // Entries are read as [longitude, latitude], so [10.5, 52.1] gives longitude 10.5,
            // latitude 52.1; a non-array entry throws, and the whole list is discarded.
            List(coordinates.length()) { idx ->
                val pair = coordinates.getJSONArray(idx)
                Point.fromLngLat(pair.optDouble(0), pair.optDouble(1))
            }
        }
    }.getOrNull()
