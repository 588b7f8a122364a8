// Stand-in for the Mapbox Maps SDK location plugin: passes Android's own location fixes to the indicator listeners.
package com.mapbox.maps.plugin.locationcomponent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

class LocationComponentPlugin(private val context: Context) {
    /**
     * Setting this directly starts or stops nothing until updateSettings or a listener change runs
     * refresh, whereas in Mapbox the assignment takes effect at once.
     */
    var enabled = false
    private var attached = false
    private var updating = false
    private val listeners = mutableListOf<OnIndicatorPositionChangedListener>()
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val androidListener = LocationListener { deliver(it, listeners.toList()) }

    fun updateSettings(block: LocationComponentPlugin.() -> Unit) {
        block()
        refresh()
    }

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        listeners += listener
        if (updating) lastKnown()?.let { deliver(it, listOf(listener)) } else refresh()
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        listeners -= listener
        refresh()
    }

    internal fun setAttached(attached: Boolean) {
        this.attached = attached
        refresh()
    }

    // Asks Android for fixes while enabled, on screen, listened to and permitted; the last known fix goes out at once.
    private fun refresh() {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        val want = enabled && attached && listeners.isNotEmpty() && granted
        if (want == updating) return
        updating = want
        if (want) {
            providers().forEach { manager.requestLocationUpdates(it, 1000L, 0f, androidListener, Looper.getMainLooper()) }
            lastKnown()?.let { deliver(it, listeners.toList()) }
        } else {
            manager.removeUpdates(androidListener)
        }
    }

    private fun providers() = manager.getProviders(true) - LocationManager.PASSIVE_PROVIDER

    private fun lastKnown(): Location? = providers().mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }

    private fun deliver(location: Location, to: List<OnIndicatorPositionChangedListener>) {
        val point = Point.fromLngLat(location.longitude, location.latitude)
        to.forEach { it.onIndicatorPositionChanged(point) }
    }
}

val MapPluginProviderDelegate.location: LocationComponentPlugin get() = locationPlugin
