// Stand-in for the Mapbox Maps SDK annotations: managers keep their annotations in a list, nothing is drawn.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

open class AnnotationManager<A, O>(private val build: (O) -> A) {
    val annotations = mutableListOf<A>()

    fun create(options: O): A = build(options).also { annotations += it }

    /**
     * This only checks that the manager still holds the annotation, whereas Mapbox also redraws it
     * with its changed fields.
     */
    fun update(annotation: A) {
        check(annotation in annotations) { "Annotation is not on the map" }
    }

    fun delete(annotation: A) {
        annotations -= annotation
    }

    fun deleteAll() = annotations.clear()
}

class PointAnnotation(var point: Point, val iconImage: Bitmap?, val iconSize: Double?)

class PointAnnotationOptions {
    private var point: Point? = null
    private var iconImage: Bitmap? = null
    private var iconSize: Double? = null
    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: Bitmap) = apply { this.iconImage = iconImage }
    fun withIconSize(iconSize: Double) = apply { this.iconSize = iconSize }
    internal fun build() = PointAnnotation(requireNotNull(point), iconImage, iconSize)
}

class PointAnnotationManager : AnnotationManager<PointAnnotation, PointAnnotationOptions>({ it.build() })

class PolylineAnnotation(var points: List<Point>, val lineColor: String?, val lineWidth: Double?)

class PolylineAnnotationOptions {
    private var points: List<Point> = emptyList()
    private var lineColor: String? = null
    private var lineWidth: Double? = null
    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(lineColor: String) = apply { this.lineColor = lineColor }
    fun withLineWidth(lineWidth: Double) = apply { this.lineWidth = lineWidth }
    internal fun build() = PolylineAnnotation(points, lineColor, lineWidth)
}

class PolylineAnnotationManager : AnnotationManager<PolylineAnnotation, PolylineAnnotationOptions>({ it.build() })

fun AnnotationPlugin.createPointAnnotationManager() = PointAnnotationManager()

fun AnnotationPlugin.createPolylineAnnotationManager() = PolylineAnnotationManager()
