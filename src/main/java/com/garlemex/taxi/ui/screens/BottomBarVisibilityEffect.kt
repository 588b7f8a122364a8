package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

suspend fun bottomBarVisibilityEffect(
    hasActiveRide: Boolean,
    onBottomBarVisibilityChanged: (Boolean) -> Unit,
    isSelectingDestination: MutableState<Boolean>,
    isRideOptionsVisible: MutableState<Boolean>,
    isSearchingDriver: MutableState<Boolean>,
) {
    // The bar shows only when no destination search, ride options, driver search or active ride is
    // in progress.
    val isBottomBarVisible = !readIsSelectingDestination(isSelectingDestination) &&
            !readIsRideOptionsVisible(isRideOptionsVisible) &&
            !readIsSearchingDriver(isSearchingDriver) &&
            !hasActiveRide
    onBottomBarVisibilityChanged(isBottomBarVisible)
}
