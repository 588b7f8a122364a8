/*
 * Shows the header, sets the bottom bar, and starts or stops the online service according to
 * search and ride state.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.driver.DriverOnlineService

@Suppress("NestedBlockDepth")
internal suspend fun onlineServiceEffect(
    onBottomBarVisibilityChanged: (Boolean) -> Unit,
    hasActiveRide: Boolean,
    context: Context,
    headerVisible: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
) {
    headerVisible.value = true
    // The bar is shown only when the driver is neither searching nor on a ride; for example,
    // searching true hides it and starts the service.
    onBottomBarVisibilityChanged(!isSearching.value && !hasActiveRide)
    if (isSearching.value || hasActiveRide) {
        DriverOnlineService.start(context)
    } else {
        DriverOnlineService.stop(context)
    }
}
