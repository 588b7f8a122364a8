// Stand-in for the Mapbox Maps SDK: a map view that keeps its camera and does Web-Mercator sums, no renderer.
package com.mapbox.maps

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.StyleExtension
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapView(context: Context) : FrameLayout(context), MapPluginProviderDelegate {
    val mapboxMap = MapboxMap(this)
    override val gesturesPlugin = GesturesPlugin(mapboxMap)
    override val locationPlugin = LocationComponentPlugin(context)
    override val scaleBarPlugin = ScaleBarPlugin()
    private val gesturesManager = AndroidGesturesManager(context).apply { setMoveGestureListener(gesturesPlugin) }

    /**
     * Only drag gestures reach the map here; Mapbox also handles pinch zoom, rotation and
     * double-tap.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gesturesManager.onTouchEvent(event)
        return true
    }

    // Location updates run only while the view is on screen.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        locationPlugin.setAttached(true)
    }

    override fun onDetachedFromWindow() {
        locationPlugin.setAttached(false)
        super.onDetachedFromWindow()
    }
}

class MapboxMap internal constructor(private val view: MapView) {
    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0)
        private set
    private val cameraListeners = mutableListOf<(Any?) -> Unit>()

    /**
     * The callback runs at once with nothing loaded, while Mapbox loads the style asynchronously
     * first.
     */
    fun loadStyle(style: StyleExtension, onStyleLoaded: (StyleExtension) -> Unit) = onStyleLoaded(style)

    fun setCamera(options: CameraOptions) {
        val s = cameraState
        cameraState = CameraState(options.center ?: s.center, options.zoom ?: s.zoom, options.bearing ?: s.bearing, options.pitch ?: s.pitch)
        cameraListeners.toList().forEach { it(cameraState) }
    }

    fun addOnCameraChangeListener(listener: (Any?) -> Unit) {
        cameraListeners += listener
    }

    fun removeOnCameraChangeListener(listener: (Any?) -> Unit) {
        cameraListeners -= listener
    }

    /**
     * Bearing and pitch are ignored in both conversions, unlike Mapbox, which projects through the
     * full camera.
     */
    fun pixelForCoordinate(point: Point): ScreenCoordinate {
        val (w, h) = size()
        val (cx, cy) = world(cameraState.center, cameraState.zoom)
        val (x, y) = world(point, cameraState.zoom)
        return ScreenCoordinate(x - cx + w / 2, y - cy + h / 2)
    }

    fun coordinateForPixel(pixel: ScreenCoordinate): Point {
        val (w, h) = size()
        val (cx, cy) = world(cameraState.center, cameraState.zoom)
        return fromWorld(cx + pixel.x - w / 2, cy + pixel.y - h / 2, cameraState.zoom)
    }

    // Largest zoom (up to maxZoom) that shows every point inside the view minus the padding.
    fun cameraForCoordinates(
        coordinates: List<Point>,
        camera: CameraOptions,
        coordinatesPadding: EdgeInsets?,
        maxZoom: Double?,
        offset: ScreenCoordinate?,
    ): CameraOptions {
        val (w, h) = size()
        val pad = coordinatesPadding ?: EdgeInsets(0.0, 0.0, 0.0, 0.0)
        val xy = coordinates.map { world(it, 0.0) }
        val minX = xy.minOf { it.first }
        val maxX = xy.maxOf { it.first }
        val minY = xy.minOf { it.second }
        val maxY = xy.maxOf { it.second }
        val zoom = minOf(
            log2((w - pad.left - pad.right).coerceAtLeast(1.0) / (maxX - minX)),
            log2((h - pad.top - pad.bottom).coerceAtLeast(1.0) / (maxY - minY)),
            maxZoom ?: 22.0,
        ).coerceAtLeast(0.0)
        val scale = 2.0.pow(zoom)
        // The points' middle sits in the middle of the padded area, moved by offset.
        val cx = (minX + maxX) / 2 * scale - (pad.left - pad.right) / 2 - (offset?.x ?: 0.0)
        val cy = (minY + maxY) / 2 * scale - (pad.top - pad.bottom) / 2 - (offset?.y ?: 0.0)
        return CameraOptions.Builder().center(fromWorld(cx, cy, zoom)).zoom(zoom)
            .bearing(camera.bearing).pitch(camera.pitch).build()
    }

    // The view's size, or the screen's before it is laid out.
    private fun size(): Pair<Double, Double> {
        val m = view.resources.displayMetrics
        return (view.width.takeIf { it > 0 } ?: m.widthPixels).toDouble() to
            (view.height.takeIf { it > 0 } ?: m.heightPixels).toDouble()
    }

    // World pixels of 512-px tiles at zoom z.
    private fun world(p: Point, zoom: Double): Pair<Double, Double> {
        val scale = 512.0 * 2.0.pow(zoom)
        val lat = Math.toRadians(p.latitude().coerceIn(-85.0511, 85.0511))
        return (p.longitude() + 180) / 360 * scale to (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * scale
    }

    private fun fromWorld(x: Double, y: Double, zoom: Double): Point {
        val scale = 512.0 * 2.0.pow(zoom)
        return Point.fromLngLat(x / scale * 360 - 180, Math.toDegrees(atan(sinh(PI * (1 - 2 * y / scale)))))
    }
}

class CameraState(val center: Point, val zoom: Double, val bearing: Double, val pitch: Double)

class CameraOptions(val center: Point?, val zoom: Double?, val bearing: Double?, val pitch: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null
        private var pitch: Double? = null
        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun pitch(pitch: Double?) = apply { this.pitch = pitch }
        fun build() = CameraOptions(center, zoom, bearing, pitch)
    }
}

class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

class ScreenCoordinate(val x: Double, val y: Double)
