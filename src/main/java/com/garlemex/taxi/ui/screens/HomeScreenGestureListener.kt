/*
 * Writes the wall-clock time at the start and end of each map move gesture into a shared state
 * value.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.plugin.gestures.OnMoveListener

class HomeScreenGestureListener(
    private val lastUserGestureMs: MutableState<Long>
) : OnMoveListener {
    override fun onMoveBegin(detector: MoveGestureDetector) {
        lastUserGestureMs.value = System.currentTimeMillis()
    }

    /**
     * Returning false leaves the move unhandled here, so the map still pans as usual.
     */
    override fun onMove(detector: MoveGestureDetector) = false

    override fun onMoveEnd(detector: MoveGestureDetector) {
        lastUserGestureMs.value = System.currentTimeMillis()
    }
}
