/*
 * Works out whether the bottom bar should be shown and reports the result through the callback.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

suspend fun bottomBarVisibilityEffect(
    hasActiveRide: Boolean,
    onBottomBarVisibilityChanged: (Boolean) -> Unit,
    isSelectingDestination: MutableState<Boolean>,
    isRideOptionsVisible: MutableState<Boolean>,
    isSearchingDriver: MutableState<Boolean>,
) {
    // True only when no destination selection, ride options panel, driver search or active ride is
    // in progress.
    val isBottomBarVisible = !isSelectingDestination.value &&
            !isRideOptionsVisible.value &&
            !isSearchingDriver.value &&
            !hasActiveRide
    onBottomBarVisibilityChanged(isBottomBarVisible)
}
