/*
 * Handles the driver's first location fix on the map, once per registration. Each update jumps the
 * camera to the fix and stores it in the shared current-location state. If a ride request is
 * already active, it sends that fix and the request's pickup point to drawRouteToClient. It passes
 * along the same state holders and annotation managers it was built with. The listener then
 * removes itself from mapView.location, so it only does anything after being registered there.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.DriverRideRequest
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationManager
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import kotlinx.coroutines.CoroutineScope

// Listener para la posición inicial del conductor
class InitialPositionListener(
    private val mapView: MapView,
    private val currentLocation: MutableState<GeoPoint?>,
    private val activeRideRequest: MutableState<DriverRideRequest?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val clientLocationMarker: MutableState<GeoPoint?>,
    private val isCalculatingRoute: MutableState<Boolean>,
    private val mapboxToken: String,
    private val routeDistance: MutableState<Double>,
    private val routeDuration: MutableState<Double>,
    private val routeGeometry: MutableState<String?>,
    private val activeRideId: MutableState<String?>,
    private val activeRideRepository: ActiveRideRepository,
    private val polylineAnnotationManager: MutableState<PolylineAnnotationManager?>,
    private val pointAnnotationManager: MutableState<PointAnnotationManager?>,
    private val clientMarkerAnnotation: MutableState<PointAnnotation?>
) : OnIndicatorPositionChangedListener {

    /**
     * The listener is removed after every call, even when no ride request is active yet. In that
     * case no route is drawn, and nothing here retries later.
     */
    override fun onIndicatorPositionChanged(point: Point) {
        // setCamera moves instantly, with no animation, and recenters on the fix at a fixed zoom
        // of 14.0.
        mapView.mapboxMap.setCamera(
            CameraOptions.Builder()
                .center(point)
                .zoom(14.0)
                .build()
        )
        // Actualizar ubicación actual
        currentLocation.value = GeoPoint(
            point.latitude(),
            point.longitude()
        )

        // Calcular la ruta al cliente después de tener la posición inicial
        if (activeRideRequest.value != null && currentLocation.value != null) {
            // The pickup point comes from the request's origin coordinates, passed in
            // latitude-then-longitude order as GeoPoint expects.
            val clientLocation = GeoPoint(
                activeRideRequest.value!!.originLatitude,
                activeRideRequest.value!!.originLongitude
            )

            // The driver's just-stored position is the start and the pickup is the end.
            drawRouteToClient(
                scope,
                context,
                clientLocationMarker,
                isCalculatingRoute,
                mapboxToken,
                routeDistance,
                routeDuration,
                routeGeometry,
                activeRideId,
                activeRideRepository,
                polylineAnnotationManager,
                pointAnnotationManager,
                clientMarkerAnnotation,
                mapView,
                currentLocation.value!!,
                clientLocation
            )
        }

        // Eliminar este listener después de obtener la posición inicial
        mapView.location.removeOnIndicatorPositionChangedListener(this)
    }
}
