package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.garlemex.taxi.driver.DriverSession

/**
 * Synchronizes the active ride ID with DriverSession when it changes.
 */
internal fun activeRideIdEffect(activeRideId: MutableState<String?>) {
    // A null ID is passed on as is, not skipped.
    DriverSession.setActiveRideId(activeRideId.value)
}
