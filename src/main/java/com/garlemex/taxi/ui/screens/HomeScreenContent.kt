package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.ApiHosts
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.R
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.data.PaymentPreferences
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.RideRequestRepository
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Composable
private fun <T> state(value: T) = remember { mutableStateOf(value) }

private fun MapView.offsetOf(point: Point): Offset =
    mapboxMap.pixelForCoordinate(point).let { Offset(it.x.toFloat(), it.y.toFloat()) }

// Centra el mapa a zoom de calle de modo que la punta del marcador (medio marcador bajo el centro) quede sobre [point].
private fun MapView.putPinTipOn(point: Point, tipOffsetPx: Float) {
    mapboxMap.setCamera(CameraOptions.Builder().center(point).zoom(15.0).build())
    val tip = mapboxMap.pixelForCoordinate(point)
    mapboxMap.setCamera(CameraOptions.Builder().center(mapboxMap.coordinateForPixel(ScreenCoordinate(tip.x, tip.y - tipOffsetPx))).build())
}

// Ruta de Directions: puntos, distancia (m) y duración (s) de la primera ruta, o null si falla.
private fun fetchRoute(httpClient: OkHttpClient, origin: Point, destination: Point, mapboxToken: String) = runCatching {
    val url = "${ApiHosts.mapbox}/directions/v5/mapbox/driving-traffic/" +
        "${origin.longitude()},${origin.latitude()};${destination.longitude()},${destination.latitude()}" +
        "?alternatives=false&geometries=geojson&overview=full&access_token=$mapboxToken"
    httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
        val route = JSONObject(resp.body!!.string()).getJSONArray("routes").getJSONObject(0)
        val coords = route.getJSONObject("geometry").getJSONArray("coordinates")
        val points = List(coords.length()) { i -> coords.getJSONArray(i).let { Point.fromLngLat(it.getDouble(0), it.getDouble(1)) } }
        Triple(points, route.getDouble("distance"), route.getDouble("duration"))
    }
}.getOrNull()

// Pantalla del pasajero: buscar destino, elegirlo en el mapa, pedir el viaje y seguirlo.
@Composable
fun HomeScreen(paddingValues: PaddingValues, onBottomBarVisibilityChanged: (Boolean) -> Unit) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val mapboxToken = remember { context.getString(R.string.mapbox_access_token) }
    val httpClient = remember { OkHttpClient() }
    val rideRequestRepository = remember { RideRequestRepository() }
    val activeRideRepository = remember { ActiveRideRepository() }
    val paymentPreferences = remember { PaymentPreferences(context) }
    // Zoom de calle desde el inicio (la ubicación solo centra el mapa)
    val mapView = remember { MapView(context).apply { mapboxMap.setCamera(CameraOptions.Builder().zoom(14.0).build()) } }
    val mapViewRef = state<MapView?>(mapView)
    val pinSizeDp = 48f

    val greetingName = state("")
    val searchQuery = state("")
    val isSearchFocused = state(false)
    val suggestions = state(emptyList<GeocodeSuggestion>())
    val isSelectingDestination = state(false)
    val selectedDestination = state<Point?>(null)
    val isSelectingPickup = state(false)
    val selectedPickup = state<Point?>(null)
    // El marcador elige el punto de recojo mientras se está eligiendo; si no, el destino
    val isSelectingPin = if (isSelectingPickup.value) isSelectingPickup else isSelectingDestination
    val selectedPin = if (isSelectingPickup.value) selectedPickup else selectedDestination
    val pinSearchQuery = state("")
    val pinSuggestions = state(emptyList<GeocodeSuggestion>())
    val hasUserInteractedWithPinSearch = state(false)
    val isPinSearchFocused = state(false)
    val userLocation = state<Point?>(null)
    val pickupLocation = state<Point?>(null)
    val confirmedDestination = state<Point?>(null)
    val confirmedDestOffset = state<Offset?>(null)
    val routePoints = state(emptyList<Point>())
    val routeOffsets = state(emptyList<Offset>())
    val routeDistanceMeters = state<Double?>(null)
    val routeDurationSeconds = state<Double?>(null)
    val isRideOptionsVisible = state(false)
    val rideOptionsPanelHeightPx = state(0)
    val pickupButtonHeightPx = state(0)
    val selectedRideOptionName = state("Intu")
    val selectedPaymentMethod = state("cash")
    val errorMessage = state<String?>(null)
    val originAddress = state("")
    val destinationAddress = state("")
    val estimatedPrice = state(0.0)
    val currentRideRequestId = state<String?>(null)
    val isSearchingDriver = state(false)
    val activeRide = state<ActiveRide?>(null)
    val driverLocation = state<GeoPoint?>(null)
    val isCancellingRide = state(false)
    val showCancelRideDialog = state(false)
    val ridePin = state<String?>(null)
    val isStyleLoaded = state(false)
    val driverAnnotationManager = state<PointAnnotationManager?>(null)
    val driverAnnotation = state<PointAnnotation?>(null)
    val hasLocationPermission = state(false)
    val headerVisible = state(false)
    val contentVisible = state(false)
    val moveListenerRef = state<OnMoveListener?>(null)
    val routeMoveListenerRef = state<OnMoveListener?>(null)
    val lastUserGestureMs = state(0L)
    val lastRouteStatus = state<String?>(null)
    val lastRouteOrigin = state<Point?>(null)
    val rideCardHeightPx = state(0)
    val phaseAnim = remember { Animatable(0f) }
    val hasActiveRide = activeRide.value != null

    // Si el usuario concede el permiso después, el mapa se centra una vez en su posición.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.any { it }) {
            hasLocationPermission.value = true
            mapView.location.updateSettings { enabled = true }
            mapView.location.addOnIndicatorPositionChangedListener(IndicatorListener(mapView, userLocation))
        }
    }

    LaunchedEffect(Unit) {
        checkLocationPermission(context, hasLocationPermission, headerVisible, contentVisible)
        loadMapStyle(mapViewRef, isStyleLoaded, locationPermissionLauncher, driverAnnotationManager, hasLocationPermission, userLocation)
    }
    LaunchedEffect(Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@LaunchedEffect
        greetingName.value = runCatching { AuthRepository().getUserProfile(uid)?.firstName }.getOrNull().orEmpty()
    }
    LaunchedEffect(Unit) { paymentPreferences.paymentMethod.collect { selectedPaymentMethod.value = it } }

    // Búsqueda de destino y selección con el marcador
    LaunchedEffect(searchQuery.value, isSelectingDestination.value) {
        searchDebounceEffect(mapboxToken, isSelectingDestination, searchQuery, userLocation, httpClient, suggestions)
    }
    LaunchedEffect(pinSearchQuery.value, isSelectingDestination.value, isSelectingPickup.value) {
        runPinSearch(mapboxToken, isSelectingPin, pinSearchQuery, userLocation, httpClient, pinSuggestions)
    }
    LaunchedEffect(isSelectingDestination.value) {
        PinSelectionHandler(
            mapView, onBottomBarVisibilityChanged, density, scope, moveListenerRef, isSelectingDestination, pinSizeDp,
            selectedDestination, context, httpClient, mapboxToken, pinSearchQuery
        ).run()
    }
    // El mismo marcador elige el punto de recojo
    LaunchedEffect(isSelectingPickup.value) {
        PinSelectionHandler(
            mapView, onBottomBarVisibilityChanged, density, scope, moveListenerRef, isSelectingPickup, pinSizeDp,
            selectedPickup, context, httpClient, mapboxToken, pinSearchQuery
        ).run()
    }
    // Declarado después del marcador para que su valor de la barra inferior prevalezca.
    LaunchedEffect(hasActiveRide, isSelectingDestination.value, isSelectingPickup.value, isRideOptionsVisible.value, isSearchingDriver.value) {
        bottomBarVisibilityEffect(hasActiveRide, onBottomBarVisibilityChanged, isSelectingDestination, isRideOptionsVisible, isSearchingDriver)
    }

    // Ruta desde el punto de recojo (o la ubicación del usuario) hasta el destino confirmado
    LaunchedEffect(confirmedDestination.value, pickupLocation.value) {
        val destination = confirmedDestination.value ?: return@LaunchedEffect
        val origin = pickupLocation.value ?: userLocation.value ?: return@LaunchedEffect
        val route = withContext(Dispatchers.IO) { fetchRoute(httpClient, origin, destination, mapboxToken) }
        if (route == null) {
            Toast.makeText(context, "No se pudo calcular la ruta", Toast.LENGTH_SHORT).show()
            return@LaunchedEffect
        }
        routePoints.value = route.first
        routeDistanceMeters.value = route.second
        routeDurationSeconds.value = route.third
        isRideOptionsVisible.value = true
    }
    val projectOverlay = remember {
        {
            routeOffsets.value = routePoints.value.map { mapView.offsetOf(it) }
            confirmedDestOffset.value = confirmedDestination.value?.let { mapView.offsetOf(it) }
        }
    }
    LaunchedEffect(routePoints.value, confirmedDestination.value) { projectOverlay() }
    DisposableEffect(mapView) {
        val cameraListener: (Any?) -> Unit = { projectOverlay() }
        mapView.mapboxMap.addOnCameraChangeListener(cameraListener)
        HomeScreenCameraDisposer(mapView.mapboxMap, cameraListener)
    }
    DisposableEffect(mapView) {
        val gestureListener = HomeScreenGestureListener(lastUserGestureMs)
        mapView.gestures.addOnMoveListener(gestureListener)
        HomeScreenGestureDisposer(mapView, gestureListener)
    }
    LaunchedEffect(
        isRideOptionsVisible.value, isSearchingDriver.value, hasActiveRide, routePoints.value, rideOptionsPanelHeightPx.value,
        pickupButtonHeightPx.value, isSelectingPickup.value
    ) {
        // Mientras se elige el punto de recojo la cámara es del marcador
        if (isSelectingPickup.value) return@LaunchedEffect
        fitCameraToRoute(density, mapView, isRideOptionsVisible, isSearchingDriver, activeRide, routePoints, rideOptionsPanelHeightPx, pickupButtonHeightPx)
        updateRouteMoveListener(
            mapView, routeMoveListenerRef, isRideOptionsVisible, isSearchingDriver, activeRide, routePoints, routeOffsets,
            confirmedDestination, confirmedDestOffset
        )
    }
    LaunchedEffect(selectedRideOptionName.value) { animatePhase(phaseAnim, selectedRideOptionName) }

    // Viaje solicitado: estado, conductor, ruta del conductor y PIN
    LaunchedEffect(currentRideRequestId.value) {
        collectActiveRide(currentRideRequestId, activeRideRepository, context, activeRide, driverLocation, isSearchingDriver, isCancellingRide)
    }
    val routeUpdater = remember {
        RouteUpdater(mapboxToken, activeRide, lastRouteStatus, routePoints, routeOffsets, lastRouteOrigin, driverLocation, httpClient, mapView)
    }
    LaunchedEffect(activeRide.value, driverLocation.value, rideCardHeightPx.value) {
        routeUpdater.update()
        fitRouteCamera(mapView, paddingValues, activeRide, isStyleLoaded, lastUserGestureMs, driverLocation, routePoints, rideCardHeightPx, density)
    }
    LaunchedEffect(activeRide.value?.rideId) {
        ridePin.value = activeRide.value?.rideId?.let { runCatching { activeRideRepository.getStartPin(it) }.getOrNull() }
    }
    LaunchedEffect(hasActiveRide, driverLocation.value == null) {
        clearDriverAnnotation(activeRide, driverLocation, driverAnnotationManager, driverAnnotation)
    }
    LaunchedEffect(driverLocation.value, isStyleLoaded.value, driverAnnotationManager.value) {
        animateDriverAnnotation(context, driverAnnotationManager, mapViewRef, isStyleLoaded, driverLocation, driverAnnotation)
    }
    DisposableEffect(driverAnnotationManager.value) {
        HomeScreenAnnotationDisposer(driverAnnotationManager.value, driverAnnotation)
    }

    // Atrás en las opciones de viaje vuelve al inicio
    BackHandler(isRideOptionsVisible.value) {
        isRideOptionsVisible.value = false
        resetRideState(
            isSearchingDriver, currentRideRequestId, activeRide, driverLocation, searchQuery, selectedDestination, pickupLocation,
            confirmedDestination, confirmedDestOffset, routePoints, routeDistanceMeters, routeDurationSeconds, suggestions
        )
    }
    // Atrás al elegir el punto de recojo vuelve a las opciones sin cambiarlo
    BackHandler(isSelectingPickup.value) { isSelectingPickup.value = false }

    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        // Ruta dibujada sobre el mapa; las opciones compartidas la animan con trazos
        Canvas(Modifier.fillMaxSize()) {
            val pts = routeOffsets.value
            if (routePoints.value.isEmpty() || pts.size < 2) return@Canvas
            val path = Path().apply {
                moveTo(pts[0].x, pts[0].y)
                pts.forEach { lineTo(it.x, it.y) }
            }
            val dashed = selectedRideOptionName.value != "Intu"
            drawPath(
                path, Color(0xFF08817E),
                style = Stroke(
                    width = 6.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round,
                    pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(30f, 20f), -50f * phaseAnim.value) else null
                )
            )
            drawCircle(Color(0xFF08817E), 7.dp.toPx(), pts.first())
            confirmedDestOffset.value?.let { drawCircle(BluePrimary, 9.dp.toPx(), it) }
        }

        val isKeyboardVisible = WindowInsets.ime.getBottom(density) > 0
        AnimatedVisibility(
            visible = headerVisible.value && !isSelectingDestination.value && !isRideOptionsVisible.value &&
                !isSearchingDriver.value && !hasActiveRide
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(BluePrimary, Color(0xFF08817E))),
                        RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)
                    )
                    .padding(bottom = 20.dp)
            ) {
                HomeScreenAnimatedContent(
                    isKeyboardVisible, greetingName, searchQuery, isSearchFocused, suggestions, mapView,
                    isSelectingDestination, selectedDestination
                ).invoke(this@AnimatedVisibility)
            }
        }

        if (isSelectingDestination.value || isSelectingPickup.value) {
            val forPickup = isSelectingPickup.value
            val bubbleAlpha = remember { Animatable(0f) }
            val bubbleOffset = remember { Animatable(16f) }
            LaunchedEffect(Unit) {
                launch { BubbleAlphaFadeIn(bubbleAlpha)() }
                BubbleOffsetSlideIn(bubbleOffset)()
            }
            Text(
                if (forPickup) "Mueve el mapa para elegir tu punto de recojo" else "Mueve el mapa para elegir tu destino",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (bubbleOffset.value - 52f).dp)
                    .alpha(bubbleAlpha.value)
                    .background(BluePrimary, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
            // La punta del marcador queda medio marcador bajo el centro, como lo lee PinSelectionHandler.
            Icon(
                Icons.Default.Place, contentDescription = null, tint = Color(0xFFB42318),
                modifier = Modifier.align(Alignment.Center).size(pinSizeDp.dp)
            )
            SearchPanelContent(
                searchQuery, pinSearchQuery, isSelectingPin, selectedPin, pinSuggestions,
                hasUserInteractedWithPinSearch, isPinSearchFocused, mapView
            )()
            Button(
                onClick = {
                    if (forPickup) pickupLocation.value = selectedPickup.value
                    else confirmedDestination.value = selectedDestination.value
                    isSelectingPin.value = false
                },
                enabled = selectedPin.value != null,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp, 0.dp, 16.dp, 40.dp)
            ) { Text(if (forPickup) "Confirmar punto de recojo" else "Confirmar destino") }
        }

        if (isRideOptionsVisible.value && !isSelectingPickup.value) {
            // El marcador se abre sobre el punto de recojo elegido o, si no hay, sobre el usuario
            Button(
                onClick = {
                    (pickupLocation.value ?: userLocation.value)?.let { mapView.putPinTipOn(it, with(density) { (pinSizeDp / 2).dp.toPx() }) }
                    isSelectingPickup.value = true
                },
                // Medido con su margen superior: el encuadre de la ruta queda debajo
                modifier = Modifier.align(Alignment.TopCenter).onGloballyPositioned { pickupButtonHeightPx.value = it.size.height }.padding(top = 48.dp)
            ) { with(HomeScreenPickupButtonLabel(pickupLocation)) { invoke() } }
        }
        AnimatedVisibility(
            visible = contentVisible.value && isRideOptionsVisible.value && !isSelectingPickup.value,
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ) {
            with(
                HomeScreenRideSheet(
                    routeDistanceMeters, routeDurationSeconds, rideOptionsPanelHeightPx, selectedRideOptionName, scope,
                    paymentPreferences, context, httpClient, mapboxToken, selectedPaymentMethod, userLocation,
                    confirmedDestination, pickupLocation, errorMessage, rideRequestRepository, originAddress,
                    destinationAddress, estimatedPrice, currentRideRequestId, isSearchingDriver, isRideOptionsVisible
                )
            ) { invoke() }
        }

        if (isSearchingDriver.value && !hasActiveRide) {
            val infiniteTransition = rememberInfiniteTransition(label = "radar")
            val waves = (0..2).map { i ->
                infiniteTransition.animateFloat(
                    1f, 0f,
                    infiniteRepeatable(tween(2100, easing = LinearEasing), initialStartOffset = StartOffset(i * 700)),
                    label = "wave$i"
                )
            }
            val radarRotation = infiniteTransition.animateFloat(0f, 360f, infiniteRepeatable(tween(2000, easing = LinearEasing)), label = "sweep")
            val centerPulse = infiniteTransition.animateFloat(
                0.8f, 1.2f, infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "pulse"
            )
            val particleOffset = infiniteTransition.animateFloat(0f, 360f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "particles")
            val onCancel = {
                cancelCurrentRide(
                    scope = scope, rideRequestRepository = rideRequestRepository, context = context,
                    isSearchingDriver = isSearchingDriver, currentRideRequestId = currentRideRequestId, activeRide = activeRide,
                    driverLocation = driverLocation, searchQuery = searchQuery, selectedDestination = selectedDestination,
                    pickupLocation = pickupLocation, confirmedDestination = confirmedDestination,
                    confirmedDestOffset = confirmedDestOffset, routePoints = routePoints,
                    routeDistanceMeters = routeDistanceMeters, routeDurationSeconds = routeDurationSeconds,
                    suggestions = suggestions, isCancellingRide = isCancellingRide
                )
            }
            Card(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp, 0.dp, 16.dp, 40.dp),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = BluePrimary, contentColor = Color.White)
            ) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    with(
                        CreativeDriverSearchIndicatorColumnContent(
                            isCancellingRide.value, onCancel, waves[0], waves[1], waves[2], radarRotation, centerPulse,
                            particleOffset, infiniteTransition
                        )
                    ) { invoke() }
                }
            }
        }

        activeRide.value?.let { ride ->
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .onGloballyPositioned { rideCardHeightPx.value = it.size.height },
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                RideCardContent(
                    ride, scope, context, searchQuery, ridePin, isCancellingRide, showCancelRideDialog, isSearchingDriver,
                    currentRideRequestId, activeRide, driverLocation, selectedDestination, pickupLocation, confirmedDestination,
                    confirmedDestOffset, routePoints, routeDistanceMeters, routeDurationSeconds, suggestions
                )
            }
        }

        if (showCancelRideDialog.value) {
            AlertDialog(
                onDismissRequest = { showCancelRideDialog.value = false },
                confirmButton = {
                    CancelRideConfirmButton(
                        scope, searchQuery, context, showCancelRideDialog, currentRideRequestId, isCancellingRide,
                        rideRequestRepository, isSearchingDriver, activeRide, driverLocation, selectedDestination,
                        pickupLocation, confirmedDestination, confirmedDestOffset, routePoints, routeDistanceMeters,
                        routeDurationSeconds, suggestions
                    ).Content()
                },
                dismissButton = { CancelRideDismissButton(showCancelRideDialog).Content() },
                title = { Text("¿Cancelar viaje?") },
                text = { Text("Tu conductor ya va en camino. ¿Seguro que quieres cancelar?") }
            )
        }
    }
}
