/*
 * Renders the driver's home screen in Compose on top of a Mapbox MapView and ties it to ride data
 * from the repositories. DriverHomeScreen keeps all screen state in remembered MutableState
 * holders and passes them, or getter and setter lambdas over them, into top-level helpers, so the
 * helpers and the composable read and write the same values. A change of active ride id restarts
 * observeActiveRide. That observer follows the ride's stream, handles a cancellation by promoting
 * the queued ride through moveToNextRideOrClear, and redraws the route through drawRouteToClient
 * when the passenger moves. drawRouteToClient fetches a route from the Mapbox Directions API off
 * the main thread, then replaces the polyline and passenger marker on the map, while the overloads
 * taking MutableState only adapt those holders to the lambda-based versions.
 */
package com.garlemex.taxi.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.ApiHosts
import com.garlemex.taxi.R
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverAvailabilityRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.garlemex.taxi.ui.components.IncomingRideRequestCard
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.locationcomponent.location
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Follows the stream for the current active ride id until its coroutine is cancelled. It is
 * started from a LaunchedEffect keyed on activeRideId, so changing the id cancels this collection
 * and starts a new one for the new ride. Each emission either handles a cancellation or updates
 * the status, the passenger marker and, when needed, the route.
 */
private suspend fun observeActiveRide(
    activeRideRepository: ActiveRideRepository,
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
    // The id is read once at start; with no active ride there is nothing to follow and the
    // function returns immediately.
    val rideId = activeRideId.value ?: return
    // Null emissions are ignored, so all state stays as it was.
    activeRideRepository.getActiveRide(rideId).collect { ride ->
        ride?.let {
            // Si el ride fue cancelado, pasar al siguiente o limpiar
            if (it.status == "cancelled") {
                // Clears the route and promotes the queued ride, which changes the active ride id;
                // the enclosing LaunchedEffect then restarts with the new key and this collection
                // is cancelled.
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
                // return@collect ends only this emission's handling; the flow keeps being
                // collected until the coroutine is cancelled.
                return@collect
            }
            
            // Status is stored before the location checks, so the card's title and buttons update
            // even when no position is known yet.
            setActiveRideStatus(it.status)
            
            // Actualizar ubicación del cliente siempre que cambie
            val clientLoc = it.clientLocation ?: return@collect
            // Without the driver's own position no route can be requested, so this emission stops
            // here and the stored passenger position is left unchanged.
            val currentLoc = getCurrentLocation() ?: return@collect
            // Read before the setter below so the comparison uses the position from the previous
            // emission, not the one just received.
            val previousClientLoc = getClientLocationMarker()
            
            // Actualizar marcador del cliente
            setClientLocationMarker(clientLoc)
            
            // Si la ubicación del cliente cambió significativamente, recalcular ruta (solo con el mapa listo)
            getMapViewRef()?.let { mapView ->
                if (previousClientLoc == null || calculateDistance(previousClientLoc, clientLoc) > 10.0) {
                    // Example: on the first emission previousClientLoc is null, so the route is
                    // drawn; a later emission whose client position is 4 from the previous one, as
                    // measured by calculateDistance, is skipped, while one 25 away redraws. No
                    // route is drawn while the MapView does not exist yet. This overload does not
                    // store the marker itself; its getter returns the clientLoc stored just above.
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
    activeRideRepository: ActiveRideRepository
): String? = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO because execute() blocks. Any exception is caught and turned into a
    // null result, including failures from getJSONArray or getDouble on a malformed coordinate.
    try {
        // GeoPoint holds latitude and longitude separately, while Mapbox Points and the Directions
        // URL put longitude first.
        val startPoint = Point.fromLngLat(driverLocation.longitude, driverLocation.latitude)
        val endPoint = Point.fromLngLat(clientLocation.longitude, clientLocation.latitude)
        
        val profile = "driving-traffic" // Usa tráfico en tiempo real
        val baseUrl = "${ApiHosts.mapbox}/directions/v5/mapbox/$profile"
        // Example: a driver at latitude 19.4, longitude -99.1 and a client at 19.5, -99.2 produce
        // the path segment -99.1,19.4;-99.2,19.5.
        val coordinates = "${startPoint.longitude()},${startPoint.latitude()};${endPoint.longitude()},${endPoint.latitude()}"
        
        // geometries=geojson makes the route geometry a GeoJSON LineString object, which
        // drawRouteToClient later parses with LineString.fromJson. overview=full requests the full
        // geometry, and alternatives=false requests a single route.
        val url = "$baseUrl/$coordinates?alternatives=false&geometries=geojson&overview=full&access_token=$mapboxToken"
        
        // A new client is built on every call.
        val client = OkHttpClient()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        // An HTTP error status does not throw here; it is handled by the isSuccessful check below.
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()
        
        if (response.isSuccessful && responseBody != null) {
            val jsonObj = JSONObject(responseBody)
            // Only the first route is used; a missing or empty routes array leaves route null and
            // falls through to the error log.
            val routes = jsonObj.optJSONArray("routes")
            val route = routes?.optJSONObject(0)
            
            if (route != null) {
                // Extraer distancia (en metros) y convertir a km
                val distanceMeters = route.optDouble("distance", 0.0)
                // Example: 2500 meters becomes 2.5 km; a missing field reads as 0.0.
                val distanceKm = distanceMeters / 1000.0
                // Distance and duration are published before the geometry is checked, so they can
                // change even when the function ends up returning null.
                setRouteDistance(distanceKm)
                
                // Extraer duración (en segundos) y convertir a minutos
                val durationSeconds = route.optDouble("duration", 0.0)
                // Example: 450 seconds becomes 7.5 minutes.
                val durationMinutes = durationSeconds / 60.0
                setRouteDuration(durationMinutes)
                
                // Extraer geometría
                val geometry = route.optJSONObject("geometry")
                val coordinatesArray = geometry?.optJSONArray("coordinates")
                
                if (geometry != null && coordinatesArray != null) {
                    // The parsed points only confirm that at least one coordinate exists; the
                    // value returned is the raw geometry JSON, not this list.
                    val points = mutableListOf<Point>()
                    for (i in 0 until coordinatesArray.length()) {
                        val coord = coordinatesArray.getJSONArray(i)
                        val lng = coord.getDouble(0)
                        val lat = coord.getDouble(1)
                        points.add(Point.fromLngLat(lng, lat))
                    }
                    
                    // An empty coordinates array leaves the geometry state and the ride record
                    // untouched and returns null.
                    if (points.isNotEmpty()) {
                        // Guardar geometría en el estado
                        setRouteGeometry(geometry.toString())
                        
                        // Guardar en el viaje activo
                        activeRideId.value?.let { rideId ->
                            activeRideRepository.updateRouteGeometry(rideId, geometry.toString())
                        }
                        
                        // The getters read back what the setters stored; when called from
                        // drawRouteToClient they return that call's local values. String.format
                        // uses the default locale, so the decimal separator can vary.
                        val distanceFormatted = String.format("%.1f", getRouteDistance())
                        val durationFormatted = String.format("%.0f", getRouteDuration())
                        println("DEBUG: Ruta calculada exitosamente - Distancia: ${distanceFormatted}km, Duración: ${durationFormatted}min")
                        // Returns from the withContext block, making this string the function's
                        // result.
                        return@withContext geometry.toString()
                    }
                }
            }
        }
        
        // Reached for an unsuccessful response, a null body, no route, or a missing or empty
        // geometry.
        println("DEBUG: Error al calcular ruta - Código: ${response.code}, Body: $responseBody")
        null
    } catch (e: Exception) {
        println("DEBUG: Excepción al calcular ruta: ${e.message}")
        e.printStackTrace()
        null
    }
}

// Pantalla del conductor: mapa, búsqueda de clientes, solicitudes entrantes y viaje activo.
@Composable
fun DriverHomeScreen(paddingValues: PaddingValues, onBottomBarVisibilityChanged: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept for the life of the composition; this token goes into every Directions
    // request.
    val mapboxToken = remember { context.getString(R.string.mapbox_access_token) }
    // Repositories are remembered so recompositions reuse the same instances.
    val driverRideRequestRepository = remember { DriverRideRequestRepository() }
    val activeRideRepository = remember { ActiveRideRepository() }
    val driverAvailabilityRepository = remember { DriverAvailabilityRepository() }
    // Private preferences holding the "online" flag read just below; the same object is passed to
    // saveOnlineStatus.
    val driverPrefs = remember { context.getSharedPreferences("intu_driver", Context.MODE_PRIVATE) }
    // El estado "online" guardado se retoma al volver a la pantalla
    val isSearching = remember { mutableStateOf(driverPrefs.getBoolean("online", false)) }
    val hasLocationPermission = remember { mutableStateOf(false) }
    val headerVisible = remember { mutableStateOf(false) }
    val contentVisible = remember { mutableStateOf(false) }
    val currentLocation = remember { mutableStateOf<GeoPoint?>(null) }
    val incomingRideRequests = remember { mutableStateOf<List<DriverRideRequest>>(emptyList()) }
    // Ids the driver declined, kept while this composable stays in composition and passed to the
    // request effect and the animated content.
    val declinedRequestIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val activeRideRequest = remember { mutableStateOf<DriverRideRequest?>(null) }
    val activeRideId = remember { mutableStateOf<String?>(null) }
    val activeRideStatus = remember { mutableStateOf<String?>(null) }
    // At most one ride waits behind the active one; once this is set, canReceiveRequests turns
    // false.
    val queuedRideRequest = remember { mutableStateOf<DriverRideRequest?>(null) }
    val queuedRideId = remember { mutableStateOf<String?>(null) }
    // Ride id and passenger for the rating dialog; a non-null value opens the dialog.
    val rideToRate = remember { mutableStateOf<Pair<String, DriverRideRequest>?>(null) }
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    val clientLocationMarker = remember { mutableStateOf<GeoPoint?>(null) }
    // True while a Directions request is in flight; the card then shows a calculating message
    // instead of distance and time.
    val isCalculatingRoute = remember { mutableStateOf(false) }
    val routeDistance = remember { mutableStateOf(0.0) }
    val routeDuration = remember { mutableStateOf(0.0) }
    val routeGeometry = remember { mutableStateOf<String?>(null) }
    // The annotation managers are created lazily by drawRouteToClient and cached here, so later
    // calls draw on the same layers.
    val polylineAnnotationManager = remember { mutableStateOf<PolylineAnnotationManager?>(null) }
    val pointAnnotationManager = remember { mutableStateOf<PointAnnotationManager?>(null) }
    val clientMarkerAnnotation = remember { mutableStateOf<PointAnnotation?>(null) }
    val showPinDialog = remember { mutableStateOf(false) }
    val pinInput = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf<String?>(null) }
    val isVerifyingPin = remember { mutableStateOf(false) }
    // A one-element array remembered across recompositions and handed to
    // ContinuousPositionListener; unlike a MutableState, writing to it does not cause
    // recomposition.
    val lastLocationSentMs = remember { LongArray(1) }
    // Derived on every recomposition from activeRideRequest, not from activeRideId. Example for
    // the flag below: online with status "accepted" gives false; "in_progress" with nothing queued
    // gives true; once a ride is queued it is false again.
    val hasActiveRide = activeRideRequest.value != null
    // Sin viaje se reciben solicitudes; con un viaje en curso, una más como siguiente viaje
    val canReceiveRequests = isSearching.value &&
        (!hasActiveRide || (activeRideStatus.value == "in_progress" && queuedRideRequest.value == null))
    // Animates from 1 while the header is hidden to 0 once it is shown, over 600 ms.
    val headerShiftFraction = animateFloatAsState(if (headerVisible.value) 0f else 1f, tween(600), label = "header")
    // Goes from 0 to 1 over 600 ms when the driver goes online, and back when offline; consumed by
    // DriverSearchToggle.
    val buttonTravelFraction = animateFloatAsState(if (isSearching.value) 1f else 0f, tween(600), label = "button")
    // Removes every polyline and the tracked passenger marker, then clears both marker states.
    // With clientLocationMarker null, the next ride emission counts as a first position and draws
    // a route.
    val clearRouteAndPassengerMarker = {
        polylineAnnotationManager.value?.deleteAll()
        clientMarkerAnnotation.value?.let { pointAnnotationManager.value?.delete(it) }
        clientMarkerAnnotation.value = null
        clientLocationMarker.value = null
    }
    // A denial only shows a long Toast; the callback changes no state.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(context, "Sin notificaciones no verás solicitudes con la app minimizada", Toast.LENGTH_LONG).show()
            }
        }
    // Location counts as granted when either fine or coarse access is allowed.
    val locationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            hasLocationPermission.value = result.values.any { it }
        }

    // Runs once when the screen enters composition, in this order: map reference reset, permission
    // check, request if still missing, then restoring open rides.
    LaunchedEffect(Unit) {
        DriverHomeScreenMapViewClear(mapViewRef)
        permissionCheckEffect(context, hasLocationPermission, headerVisible, contentVisible)
        // Asks only when the check above left the flag false.
        if (!hasLocationPermission.value) {
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
        // Retomar viajes abiertos del conductor
        loadActiveRides(activeRideRepository, activeRideId, activeRideStatus, activeRideRequest, queuedRideId, queuedRideRequest)
    }
    // Re-runs whenever the online flag or the presence of an active ride changes, saving the flag
    // before the service effect.
    LaunchedEffect(isSearching.value, hasActiveRide) {
        saveOnlineStatus(driverPrefs, isSearching)
        onlineServiceEffect(onBottomBarVisibilityChanged, hasActiveRide, context, headerVisible, isSearching)
    }
    // Keyed on the derived flag, so the previous run is cancelled and a new one starts whenever
    // the screen starts or stops accepting requests.
    LaunchedEffect(canReceiveRequests) {
        incomingRequestsEffect(canReceiveRequests, driverRideRequestRepository, incomingRideRequests, declinedRequestIds)
    }
    // Restarts on each new queued ride id, including when it becomes null.
    LaunchedEffect(queuedRideId.value) {
        queuedRideEffect(activeRideRepository, queuedRideId, context, queuedRideRequest)
    }
    // The route setters write straight into the remembered state, so the card shows the distance
    // and duration this observer produces.
    LaunchedEffect(activeRideId.value) {
        activeRideIdEffect(activeRideId)
        observeActiveRide(
            activeRideRepository = activeRideRepository,
            activeRideId = activeRideId,
            context = context,
            clearRouteAndPassengerMarker = clearRouteAndPassengerMarker,
            setRouteDistance = { routeDistance.value = it },
            setRouteDuration = { routeDuration.value = it },
            setRouteGeometry = { routeGeometry.value = it },
            queuedRideRequest = queuedRideRequest,
            activeRideRequest = activeRideRequest,
            queuedRideId = queuedRideId,
            setActiveRideId = { activeRideId.value = it },
            setActiveRideStatus = { activeRideStatus.value = it },
            getCurrentLocation = { currentLocation.value },
            getMapViewRef = { mapViewRef.value },
            coroutineScope = scope,
            getClientLocationMarker = { clientLocationMarker.value },
            setClientLocationMarker = { clientLocationMarker.value = it },
            isCalculatingRoute = isCalculatingRoute,
            mapboxToken = mapboxToken,
            polylineAnnotationManager = polylineAnnotationManager,
            pointAnnotationManager = pointAnnotationManager,
            clientMarkerAnnotation = clientMarkerAnnotation
        )
    }
    // La ubicación del conductor llega por el plugin de ubicación del mapa
    DisposableEffect(mapViewRef.value, hasLocationPermission.value) {
        // Captured here so onDispose removes the listener from the same MapView it was added to,
        // even after mapViewRef changes.
        val mapView = mapViewRef.value
        // Built on every run of the effect, before checking that a map and permission exist.
        val positionListener = ContinuousPositionListener(
            lastLocationSentMs, scope, currentLocation, activeRideId, isSearching,
            activeRideRepository, driverAvailabilityRepository
        )
        // Listeners are attached only when the map exists and location permission is granted; a
        // change in either re-keys the effect.
        if (mapView != null && hasLocationPermission.value) {
            // Turns on the location plugin, whose indicator position changes feed both listeners.
            mapView.location.updateSettings { enabled = true }
            mapView.location.addOnIndicatorPositionChangedListener(
                InitialPositionListener(
                    mapView, currentLocation, activeRideRequest, scope, context, clientLocationMarker,
                    isCalculatingRoute, mapboxToken, routeDistance, routeDuration, routeGeometry, activeRideId,
                    activeRideRepository, polylineAnnotationManager, pointAnnotationManager, clientMarkerAnnotation
                )
            )
            // Registered after the initial listener; this one is removed in onDispose.
            mapView.location.addOnIndicatorPositionChangedListener(positionListener)
        }
        // Runs when either key changes or the screen leaves composition; the safe calls do nothing
        // when no map was captured.
        onDispose { mapView?.location?.removeOnIndicatorPositionChangedListener(positionListener) }
    }

    // Only the bottom inset from paddingValues is applied to the map and overlays.
    Box(Modifier.fillMaxSize().padding(bottom = paddingValues.calculateBottomPadding())) {
        // The factory runs once. Storing the view in mapViewRef re-keys the DisposableEffect
        // above, so the location listeners attach.
        AndroidView(factory = { ctx -> MapView(ctx).also { mapViewRef.value = it } }, modifier = Modifier.fillMaxSize())
        AnimatedVisibility(visible = headerVisible.value, enter = fadeIn()) {
            // The call returns a lambda that is invoked with this AnimatedVisibility scope as its
            // receiver.
            DriverHomeScreenAnimatedContent(
                headerShiftFraction, activeRideRequest, contentVisible, canReceiveRequests, isSearching,
                incomingRideRequests, scope, mapboxToken, context, currentLocation, driverRideRequestRepository,
                activeRideId, activeRideStatus, mapViewRef, clientLocationMarker, isCalculatingRoute, routeDistance,
                routeDuration, routeGeometry, activeRideRepository, polylineAnnotationManager, pointAnnotationManager,
                clientMarkerAnnotation, queuedRideRequest, queuedRideId, declinedRequestIds
            ).invoke(this)
        }
        // The search toggle is hidden while a ride is active.
        AnimatedVisibility(visible = contentVisible.value && !hasActiveRide, enter = fadeIn()) {
            DriverSearchToggle(
                buttonTravelFraction, scope, isSearching, context, notificationPermissionLauncher,
                onBottomBarVisibilityChanged, driverAvailabilityRepository, currentLocation
            )
        }
        // The ride card appears only when an active request exists. A null status becomes an empty
        // string, which selects the pickup title and the finish button label.
        activeRideRequest.value?.let { request ->
            val status = activeRideStatus.value.orEmpty()
            Card(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                    Text(
                        text = when (status) {
                            "arrived" -> "Esperando al pasajero"
                            "in_progress" -> "Rumbo al destino"
                            else -> "Recoge a ${request.userName.ifBlank { "tu pasajero" }}"
                        },
                        color = Color(0xFF1E1F47),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    EnhancedActiveRideCardRow(status, request)
                    // Example: 2.5 km and 7.5 minutes render as "2.5 km · 8 min". The line is
                    // hidden when no request is running and distance is 0.0, as after
                    // moveToNextRideOrClear.
                    if (isCalculatingRoute.value || routeDistance.value > 0.0) {
                        Text(
                            text = if (isCalculatingRoute.value) "Calculando ruta…"
                            else String.format("%.1f km · %.0f min", routeDistance.value, routeDuration.value),
                            color = Color(0xFF08817E)
                        )
                    }
                    // The row shows whenever a queued request exists, but its cancel button does
                    // nothing if the queued id is null.
                    queuedRideRequest.value?.let { queued ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Siguiente: ${queued.originAddress}",
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            TextButton(onClick = {
                                queuedRideId.value?.let { id ->
                                    scope.launch { cancelQueuedRide(activeRideRepository, id, context, queuedRideRequest, queuedRideId) }
                                }
                            }) { Text("Cancelar") }
                        }
                    }
                    // Solicitudes que pueden quedar como siguiente viaje
                    if (canReceiveRequests) {
                        // Without a known driver position, each card receives 0.0 for both
                        // coordinates.
                        incomingRideRequests.value.forEach { incoming ->
                            IncomingRideRequestCard(
                                request = incoming,
                                driverLatitude = currentLocation.value?.latitude ?: 0.0,
                                driverLongitude = currentLocation.value?.longitude ?: 0.0,
                                onAccept = {
                                    handleAcceptRideRequest(
                                        driverRideRequestRepository, incoming, context, incomingRideRequests,
                                        activeRideRequest, activeRideId, activeRideStatus, currentLocation, mapViewRef,
                                        scope, clientLocationMarker, isCalculatingRoute, mapboxToken, routeDistance,
                                        routeDuration, routeGeometry, activeRideRepository, polylineAnnotationManager,
                                        pointAnnotationManager, clientMarkerAnnotation, queuedRideRequest, queuedRideId
                                    )
                                },
                                onDecline = { handleDeclineRideRequest(declinedRequestIds, incomingRideRequests, incoming) }
                            )
                        }
                    }
                    // Cancel and advance share the row equally through weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    cancelActiveRide(
                                        activeRideRepository, activeRideId, context, clearRouteAndPassengerMarker,
                                        routeDistance, routeDuration, routeGeometry, queuedRideRequest, activeRideRequest,
                                        queuedRideId, activeRideStatus, currentLocation, mapViewRef, scope,
                                        clientLocationMarker, isCalculatingRoute, mapboxToken, polylineAnnotationManager,
                                        pointAnnotationManager, clientMarkerAnnotation
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text("Cancelar viaje") }
                        // From "arrived" the trip can start only through the PIN dialog; every
                        // other status advances directly through advanceActiveRide.
                        Button(
                            onClick = {
                                if (status == "arrived") {
                                    // Cleared before opening so a previous attempt's digits or
                                    // error are not shown.
                                    pinInput.value = ""
                                    pinError.value = null
                                    showPinDialog.value = true
                                } else scope.launch {
                                    advanceActiveRide(
                                        activeRideRepository, activeRideId, activeRideStatus, context, queuedRideRequest,
                                        activeRideRequest, rideToRate, clearRouteAndPassengerMarker, routeDistance,
                                        routeDuration, routeGeometry, queuedRideId, currentLocation, mapViewRef, scope,
                                        clientLocationMarker, isCalculatingRoute, mapboxToken, polylineAnnotationManager,
                                        pointAnnotationManager, clientMarkerAnnotation
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF08817E))
                        ) {
                            // Labels follow the status: "accepted" shows the arrival action and
                            // "arrived" the start action; any other value, including an empty
                            // status, shows the finish action.
                            Text(
                                when (status) {
                                    "accepted" -> "Llegué"
                                    "arrived" -> "Iniciar viaje"
                                    else -> "Finalizar viaje"
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // PIN del pasajero para iniciar el viaje
    if (showPinDialog.value) {
        // Outside taps and back cannot close the dialog while a PIN check is running.
        AlertDialog(
            onDismissRequest = { if (!isVerifyingPin.value) showPinDialog.value = false },
            title = { Text("PIN del pasajero") },
            text = { PinEntryContent(pinInput, pinError) },
            confirmButton = {
                StartRideButton(
                    scope, context, pinInput, isVerifyingPin, activeRideId, activeRideRepository,
                    activeRideStatus, showPinDialog, pinError
                )
            },
            dismissButton = { CancelPinButton(isVerifyingPin, showPinDialog) }
        )
    }
    // The pair is destructured into ride id and passenger; dismissing clears it, which closes the
    // dialog.
    rideToRate.value?.let { (ratedRideId, rider) ->
        AlertDialog(
            onDismissRequest = { rideToRate.value = null },
            title = { Text("Califica a tu pasajero") },
            text = { RideRatingContent(rider, scope, ratedRideId, context, rideToRate) },
            confirmButton = { RideRateButton(rideToRate) }
        )
    }
}

// Calcula la ruta, la dibuja y marca al pasajero (en su ubicación o en el punto de recogida).
internal fun drawRouteToClient(
    coroutineScope: CoroutineScope,
    context: Context,
    getClientLocationMarker: () -> GeoPoint?,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    setRouteDistance: (Double) -> Unit,
    setRouteDuration: (Double) -> Unit,
    setRouteGeometry: (String?) -> Unit,
    activeRideId: MutableState<String?>,
    activeRideRepository: ActiveRideRepository,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>,
    mapView: MapView,
    driverLocation: GeoPoint,
    clientLocation: GeoPoint
) {
    // Managers are created on first use on the calling thread and cached in state, so every later
    // call reuses the same line and marker layers.
    val lines = polylineAnnotationManager.value
        ?: mapView.annotations.createPolylineAnnotationManager().also { polylineAnnotationManager.value = it }
    val markers = pointAnnotationManager.value
        ?: mapView.annotations.createPointAnnotationManager().also { pointAnnotationManager.value = it }
    // The network call and the drawing run in this coroutine, so the function returns before the
    // route is ready.
    coroutineScope.launch {
        isCalculatingRoute.value = true
        // Local copies let the getters passed below report this call's values rather than shared
        // state.
        var distance = 0.0
        var duration = 0.0
        val geometry = calculateRouteWithDirectionsAPI(
            driverLocation, clientLocation, mapboxToken,
            { distance = it; setRouteDistance(it) }, { distance },
            { duration = it; setRouteDuration(it) }, { duration },
            setRouteGeometry, activeRideId, activeRideRepository
        )
        // Reset whether the request succeeded or returned null.
        isCalculatingRoute.value = false
        // The old line is removed even when no geometry came back, so a failed request leaves no
        // previous route drawn.
        lines.deleteAll()
        geometry?.let {
            // The geometry string is a GeoJSON LineString, parsed back into coordinates for the
            // polyline.
            lines.create(
                PolylineAnnotationOptions().withPoints(LineString.fromJson(it).coordinates())
                    .withLineColor("#08817E").withLineWidth(6.0)
            )
        }
        // Reads the marker state after the request finishes, so a position stored during the
        // request is used; clientLocation is the fallback when the state is null.
        val target = getClientLocationMarker() ?: clientLocation
        // The previous marker is deleted first, so only one tracked passenger marker stays on the
        // map.
        clientMarkerAnnotation.value?.let { markers.delete(it) }
        clientMarkerAnnotation.value = markers.create(
            PointAnnotationOptions()
                .withPoint(Point.fromLngLat(target.longitude, target.latitude))
                .withIconImage(passengerIcon())
                .withIconSize(1.0)
        )
    }
}

/**
 * Adapts MutableState holders to the lambda-based overload and treats toLocation as the
 * passenger's position.
 */
internal fun drawRouteToClient(
    coroutineScope: CoroutineScope,
    context: Context,
    clientLocationMarker: MutableState<GeoPoint?>,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    routeDistance: MutableState<Double>,
    routeDuration: MutableState<Double>,
    routeGeometry: MutableState<String?>,
    activeRideId: MutableState<String?>,
    activeRideRepository: ActiveRideRepository,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>,
    mapView: MapView,
    fromLocation: GeoPoint,
    toLocation: GeoPoint
) {
    // El destino queda como ubicación del pasajero, así observeActiveRide no repite la ruta
    clientLocationMarker.value = toLocation
    // The distance, duration and geometry setters write directly into the states passed in.
    drawRouteToClient(
        coroutineScope, context, { clientLocationMarker.value }, isCalculatingRoute, mapboxToken,
        { routeDistance.value = it }, { routeDuration.value = it }, { routeGeometry.value = it }, activeRideId,
        activeRideRepository, polylineAnnotationManager, pointAnnotationManager, clientMarkerAnnotation, mapView,
        fromLocation, toLocation
    )
}

// Círculo del color de la app para marcar al pasajero
private fun passengerIcon(): Bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply {
    // A 48 by 48 bitmap with a circle of radius 20 centered at 24, leaving a 4-pixel margin on
    // each side; a new bitmap is made per call.
    android.graphics.Canvas(this).drawCircle(24f, 24f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF08817E.toInt() })
}

// Quita la ruta y el pasajero actual; el viaje encolado, si lo hay, pasa a ser el activo.
internal fun moveToNextRideOrClear(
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
    context: Context,
    getClientLocationMarker: () -> GeoPoint?,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    activeRideRepository: ActiveRideRepository,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>
) {
    // The route and marker are cleared before switching rides, so nothing from the finished ride
    // stays drawn.
    clearRouteAndPassengerMarker()
    setRouteDistance(0.0)
    setRouteDuration(0.0)
    setRouteGeometry(null)
    // Queued values are read before being cleared. Example: with ride B queued behind A, B becomes
    // active with status "accepted" and the queue ends empty.
    val next = queuedRideRequest.value
    val nextId = queuedRideId.value
    queuedRideRequest.value = null
    queuedRideId.value = null
    // With nothing queued, the active request and id both become null and the status setter is not
    // called, so the previous status stays stored.
    activeRideRequest.value = next
    // Changing the id re-keys the LaunchedEffect that runs observeActiveRide.
    setActiveRideId(nextId)
    // La ruta al siguiente pasajero la dibuja observeActiveRide al cambiar de viaje activo
    if (next != null) setActiveRideStatus("accepted")
}

/**
 * Wraps the lambda-based version, turning each MutableState into a setter or getter over the same
 * state.
 */
internal fun moveToNextRideOrClear(
    clearRouteAndPassengerMarker: () -> Unit,
    routeDistance: MutableState<Double>,
    routeDuration: MutableState<Double>,
    routeGeometry: MutableState<String?>,
    queuedRideRequest: MutableState<DriverRideRequest?>,
    activeRideRequest: MutableState<DriverRideRequest?>,
    queuedRideId: MutableState<String?>,
    activeRideId: MutableState<String?>,
    activeRideStatus: MutableState<String?>,
    currentLocation: MutableState<GeoPoint?>,
    mapViewRef: MutableState<MapView?>,
    scope: CoroutineScope,
    context: Context,
    clientLocationMarker: MutableState<GeoPoint?>,
    isCalculatingRoute: MutableState<Boolean>,
    mapboxToken: String,
    activeRideRepository: ActiveRideRepository,
    polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    pointAnnotationManager: MutableState<PointAnnotationManager?>,
    clientMarkerAnnotation: MutableState<PointAnnotation?>
) = moveToNextRideOrClear(
    clearRouteAndPassengerMarker, { routeDistance.value = it }, { routeDuration.value = it },
    { routeGeometry.value = it }, queuedRideRequest, activeRideRequest, queuedRideId, { activeRideId.value = it },
    { activeRideStatus.value = it }, { currentLocation.value }, { mapViewRef.value }, scope, context,
    { clientLocationMarker.value }, isCalculatingRoute, mapboxToken, activeRideRepository, polylineAnnotationManager,
    pointAnnotationManager, clientMarkerAnnotation
)

// Distancia en metros entre dos puntos
internal fun calculateDistance(from: GeoPoint, to: GeoPoint): Double =
    metersBetween(Point.fromLngLat(from.longitude, from.latitude), Point.fromLngLat(to.longitude, to.latitude))

// Rechazar oculta la solicitud durante esta sesión
internal fun handleDeclineRideRequest(
    declinedRequestIds: MutableState<Set<String>>,
    incomingRideRequests: MutableState<List<DriverRideRequest>>,
    request: DriverRideRequest
) {
    // Adding an id already in the set leaves the set unchanged.
    declinedRequestIds.value = declinedRequestIds.value + request.requestId
    // Removes every entry with that id, not just the first.
    incomingRideRequests.value = incomingRideRequests.value.filter { it.requestId != request.requestId }
}

// Android 13+ pide POST_NOTIFICATIONS para avisar de solicitudes con la app en segundo plano
internal fun askNotificationPermissionIfNeeded(
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) {
    // Below API 33, or when the permission is already granted, nothing happens and the launcher is
    // not used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

// Botón para empezar o dejar de buscar clientes; el degradado se invierte al cambiar
@Composable
internal fun AnimatedGradientButton(isSearching: Boolean, onClick: () -> Unit) {
    // The start and end colors swap between states and each animates on its own, so the gradient
    // cross-fades instead of jumping.
    val start by animateColorAsState(if (isSearching) Color(0xFF1E1F47) else Color(0xFF08817E), label = "start")
    val end by animateColorAsState(if (isSearching) Color(0xFF08817E) else Color(0xFF1E1F47), label = "end")
    // Clipping before the background rounds the gradient; clickable comes before padding, so the
    // padded area also responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.horizontalGradient(listOf(start, end)))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp, vertical = 16.dp)
    ) {
        // The label follows the state passed in at once, while the colors are still animating.
        Text(
            if (isSearching) "Detener búsqueda" else "Buscar clientes",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}

