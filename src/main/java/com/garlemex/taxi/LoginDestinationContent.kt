/*
 * Composes the login destination: it hides the bottom bar and gives LoginScreen callbacks that
 * navigate to the "google_auth" or "phone_auth" route, while the profile-loaded callback does
 * nothing.
 */
package com.garlemex.taxi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garlemex.taxi.ui.screens.LoginScreen

/** Contenido animado del destino "login". */
class LoginDestinationContent(
    private val navController: NavHostController,
    private val bottomBarVisible: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Written directly during composition, so it is set again on every recomposition, and
        // nothing here shows the bar again on leaving.
        bottomBarVisible.value = false
        val onNavigateToGoogle = remember(navController) {
            { navController.navigate("google_auth") }
        }
        val onNavigateToPhone = remember(navController) {
            { navController.navigate("phone_auth") }
        }
        // Without keys, one empty lambda is kept for the life of this composition.
        val onProfileLoaded = remember { { } }
        LoginScreen(
            onNavigateToGoogle = onNavigateToGoogle,
            onNavigateToPhone = onNavigateToPhone,
            onProfileLoaded = onProfileLoaded,
        )
    }
}
