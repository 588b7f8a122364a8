package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.repositories.DriverAvailabilityRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves the search toggle vertically as buttonTravelFraction goes from 0 to 1.
 */
@Composable
private fun AnimatedVisibilityScope.DriverHomeScreenAnimatedContent(
    buttonTravelFraction: State<Float>,
    scope: CoroutineScope,
    isSearching: MutableState<Boolean>,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onBottomBarVisibilityChanged: (Boolean) -> Unit,
    driverAvailabilityRepository: DriverAvailabilityRepository,
    currentLocation: MutableState<GeoPoint?>
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val screenHeight = maxHeight
        val centerOffset = screenHeight * 0.5f * 0.35f
        val bottomOffset = screenHeight - 172.dp - 56.dp
        // Fraction 0 puts the button 17.5% down the screen and 1 puts it 228dp above the bottom.
        // With maxHeight 800dp that is 140dp and 572dp, and 0.5 gives 356dp.
        val offsetY = lerp(centerOffset, bottomOffset, buttonTravelFraction.value)

        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = offsetY),
            contentAlignment = Alignment.TopStart
        ) {
            AnimatedGradientButton(
                isSearching = isSearching.value,
                onClick = {
                    scope.launch {
                        try {
                            // isSearching is read when the coroutine runs rather than when the
                            // button was composed, so each tap toggles from the latest state.
                            if (!isSearching.value) {
                                val location = currentLocation.value

                                // Without a location the driver is not registered and every state
                                // stays unchanged.
                                if (location == null) {
                                    Toast.makeText(
                                        context,
                                        "Ubicación no disponible",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    return@launch
                                }

                                // The driver is registered before isSearching flips. If this
                                // throws, the catch shows the message and the state stays not
                                // searching.
                                driverAvailabilityRepository.createAvailableDriver(location)

                                askNotificationPermissionIfNeeded(
                                    context = context,
                                    notificationPermissionLauncher = notificationPermissionLauncher
                                )

                                isSearching.value = true
                                onBottomBarVisibilityChanged(false)

                                Toast.makeText(
                                    context,
                                    "Buscando clientes cerca...",
                                    Toast.LENGTH_SHORT
                                ).show()

                            } else {
                                // Stopping uses the same order. A failed removal leaves
                                // isSearching true, so tapping again retries the removal.
                                driverAvailabilityRepository.removeAvailableDriver()

                                isSearching.value = false
                                onBottomBarVisibilityChanged(true)

                                Toast.makeText(
                                    context,
                                    "Búsqueda detenida",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                context,
                                "Error: ${e.message}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            )
        }
    }
}
