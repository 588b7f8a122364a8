package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private suspend fun observeActiveRide(
    activeRideRepository: com.garlemex.taxi.repositories.ActiveRideRepository,
    activeRideId: MutableState<String?>,
    context: Context,
    clearRouteAndPassengerMarker: () -> Unit,
    setRouteDistance: (Double) -> Unit,
    setRouteDuration: (Double) -> Unit,
    setRouteGeometry: (String?) -> Unit,
    queuedRideRequest: MutableState<DriverRideRequest?>,
    activeRideRequest: MutableState<DriverRideRequest?>,
    queuedRideId: MutableState<String?>,
    setActiveRideId: (String?) -> Unit,
    setActiveRideStatus: (String) -> Unit,
    getCurrentLocation: () -> GeoPoint?,
    getMapViewRef: () -> MapView?,
    coroutineScope: CoroutineScope,
    getClientLocationMarker: () -> GeoPoint?,
    setClientLocationMarker: (GeoPoint?) -> Unit,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>
) {
    // The ride id is read once, so a later change to activeRideId does not redirect this
    // collection; with no active ride nothing is observed.
    val rideId = activeRideId.value ?: return
    // This suspends for as long as the flow keeps emitting. Null rides are skipped, and each
    // emission is handled on its own.
    activeRideRepository.getActiveRide(rideId).collect { ride ->
        ride?.let {
            // Si el ride fue cancelado, pasar al siguiente o limpiar
            if (it.status == "cancelled") {
                // A cancelled ride hands off to the queued ride if there is one; its status is
                // never passed to setActiveRideStatus.
                moveToNextRideOrClear(
                    clearRouteAndPassengerMarker = clearRouteAndPassengerMarker,
                    setRouteDistance = setRouteDistance,
                    setRouteDuration = setRouteDuration,
                    setRouteGeometry = setRouteGeometry,
                    queuedRideRequest = queuedRideRequest,
                    activeRideRequest = activeRideRequest,
                    queuedRideId = queuedRideId,
                    setActiveRideId = setActiveRideId,
                    setActiveRideStatus = setActiveRideStatus,
                    getCurrentLocation = getCurrentLocation,
                    getMapViewRef = getMapViewRef,
                    coroutineScope = coroutineScope,
                    context = context,
                    getClientLocationMarker = getClientLocationMarker,
                    isCalculatingRoute = isCalculatingRoute,
                    mapboxToken = mapboxToken,
                    activeRideRepository = activeRideRepository,
                    polylineAnnotationManager = polylineAnnotationManager,
                    pointAnnotationManager = pointAnnotationManager,
                    clientMarkerAnnotation = clientMarkerAnnotation
                )
                Toast.makeText(context, "El pasajero canceló el viaje", Toast.LENGTH_LONG).show()
                // This skips only the current emission; collection continues with the same ride
                // id.
                return@collect
            }
            
            // The status is applied before the location checks, so it still updates when either
            // location is missing.
            setActiveRideStatus(it.status)
            
            // Actualizar ubicación del cliente siempre que cambie
            val clientLoc = it.clientLocation ?: return@collect
            // Without a driver location, the client marker is not updated either, because this
            // returns before setClientLocationMarker.
            val currentLoc = getCurrentLocation() ?: return@collect
            // Captured before the marker is overwritten so the old and new client positions can be
            // compared.
            val previousClientLoc = getClientLocationMarker()
            
            // Actualizar marcador del cliente
            setClientLocationMarker(clientLoc)
            
            // Si la ubicación del cliente cambió significativamente, recalcular ruta (solo con el mapa listo)
            getMapViewRef()?.let { mapView ->
                if (previousClientLoc == null || calculateDistance(previousClientLoc, clientLoc) > 10.0) {
                    drawRouteToClient(
                        coroutineScope = coroutineScope,
                        context = context,
                        getClientLocationMarker = getClientLocationMarker,
                        isCalculatingRoute = isCalculatingRoute,
                        mapboxToken = mapboxToken,
                        setRouteDistance = setRouteDistance,
                        setRouteDuration = setRouteDuration,
                        setRouteGeometry = setRouteGeometry,
                        activeRideId = activeRideId,
                        activeRideRepository = activeRideRepository,
                        polylineAnnotationManager = polylineAnnotationManager,
                        pointAnnotationManager = pointAnnotationManager,
                        clientMarkerAnnotation = clientMarkerAnnotation,
                        mapView = mapView,
                        driverLocation = currentLoc,
                        clientLocation = clientLoc
                    )
                }
            }
        }
    }
}

/**
 * Calcula una ruta usando la Directions API de Mapbox y devuelve su geometría
 */
private suspend fun calculateRouteWithDirectionsAPI(
    driverLocation: GeoPoint,
    clientLocation: GeoPoint,
    mapboxToken: String,
    setRouteDistance: (Double) -> Unit,
    getRouteDistance: () -> Double,
    setRouteDuration: (Double) -> Unit,
    getRouteDuration: () -> Double,
    setRouteGeometry: (String?) -> Unit,
    activeRideId: MutableState<String?>,
    activeRideRepository: com.garlemex.taxi.repositories.ActiveRideRepository
): String? = withContext(Dispatchers.IO) {
    // Any failure, including malformed JSON from getJSONArray or getDouble, ends in null instead
    // of propagating.
    try {
        val startPoint = Point.fromLngLat(driverLocation.longitude, driverLocation.latitude)
        val endPoint = Point.fromLngLat(clientLocation.longitude, clientLocation.latitude)
        
        val profile = "driving-traffic" // Usa tráfico en tiempo real
        val baseUrl = "https://api.mapbox.com/directions/v5/mapbox/$profile"
        // Mapbox expects longitude before latitude, with waypoints separated by ';'.
        val coordinates = "${startPoint.longitude()},${startPoint.latitude()};${endPoint.longitude()},${endPoint.latitude()}"
        
        // geometries=geojson returns a LineString of [lng, lat] pairs; overview=full asks for the
        // full-resolution shape.
        val url = "$baseUrl/$coordinates?alternatives=false&geometries=geojson&overview=full&access_token=$mapboxToken"
        
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()
        
        if (response.isSuccessful && responseBody != null) {
            val jsonObj = JSONObject(responseBody)
            // Only the first route is used, and alternatives=false asks for just one.
            val routes = jsonObj.optJSONArray("routes")
            val route = routes?.optJSONObject(0)
            
            if (route != null) {
                // Extraer distancia (en metros) y convertir a km
                val distanceMeters = route.optDouble("distance", 0.0)
                // For example, 2350 m becomes 2.35 km. A missing field gives 0.0.
                val distanceKm = distanceMeters / 1000.0
                setRouteDistance(distanceKm)
                
                // Extraer duración (en segundos) y convertir a minutos
                val durationSeconds = route.optDouble("duration", 0.0)
                // For example, 540 s becomes 9.0 min.
                val durationMinutes = durationSeconds / 60.0
                setRouteDuration(durationMinutes)
                
                // Extraer geometría
                val geometry = route.optJSONObject("geometry")
                val coordinatesArray = geometry?.optJSONArray("coordinates")
                
                // Distance and duration have already been set, even when the geometry turns out to
                // be missing.
                if (geometry != null && coordinatesArray != null) {
                    val points = mutableListOf<Point>()
                    for (i in 0 until coordinatesArray.length()) {
                        val coord = coordinatesArray.getJSONArray(i)
                        val lng = coord.getDouble(0)
                        val lat = coord.getDouble(1)
                        points.add(Point.fromLngLat(lng, lat))
                    }
                    
                    // Points are only checked for emptiness. An empty line saves nothing and falls
                    // through to null.
                    if (points.isNotEmpty()) {
                        // Guardar geometría en el estado
                        setRouteGeometry(geometry.toString())
                        
                        // Guardar en el viaje activo
                        activeRideId.value?.let { rideId ->
                            activeRideRepository.updateRouteGeometry(rideId, geometry.toString())
                        }
                        
                        // The values are read back through the getters and formatted with the
                        // default locale, so the decimal separator may vary.
                        val distanceFormatted = String.format("%.1f", getRouteDistance())
                        val durationFormatted = String.format("%.0f", getRouteDuration())
                        println("DEBUG: Ruta calculada exitosamente - Distancia: ${distanceFormatted}km, Duración: ${durationFormatted}min")
                        return@withContext geometry.toString()
                    }
                }
            }
        }
        
        // This is reached on a non-2xx response, a null body, no route, or missing or empty
        // geometry.
        println("DEBUG: Error al calcular ruta - Código: ${response.code}, Body: $responseBody")
        null
    } catch (e: Exception) {
        println("DEBUG: Excepción al calcular ruta: ${e.message}")
        e.printStackTrace()
        null
    }
}
