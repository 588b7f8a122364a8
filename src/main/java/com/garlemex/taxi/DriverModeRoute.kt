/*
 * Composable route body for the driver data collection screen that hides the bottom bar while
 * shown and restores it through BottomBarRestoreEffect when it leaves composition. A submitted
 * DriverProfile is handled in a coroutine on the given scope, which saves the profile, enables
 * driver mode for the current uid, sets the shared isDriverMode flag and navigates to the Account
 * route. Going back from the screen only pops the back stack.
 */
package com.garlemex.taxi

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.DriverProfile
import com.garlemex.taxi.ui.NavItem
import com.garlemex.taxi.ui.screens.DriverDataCollectionScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** NavHost route body for the driver data collection screen. */
internal class DriverModeRoute(
    private val bottomBarVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val auth: FirebaseAuth,
    private val isDriverMode: MutableState<Boolean>,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Runs on every composition of this route, so the bar stays hidden until the
            // disposable effect below sets it back.
            bottomBarVisible.value = false
            val context = LocalContext.current

            // Show the bottom bar again when leaving this screen
            DisposableEffect(Unit) {
                // Keyed on Unit, so the effect is set up once per entry into composition and
                // disposed once when the route leaves it.
                BottomBarRestoreEffect(bottomBarVisible)
            }

            // The callback is rebuilt only when one of these keys changes.
            val onDriverProfileSubmit: (DriverProfile) -> Unit = remember(scope, auth, isDriverMode, navController, bottomBarVisible, context) {
                { driverProfile ->
                    scope.launch {
                        // With no signed-in user the coroutine ends here, and nothing is saved or
                        // shown.
                        val uid = auth.currentUser?.uid ?: return@launch
                        try {
                            AuthRepository().saveDriverProfile(uid, driverProfile)
                            // Runs only after the profile save returns; if the save throws, driver
                            // mode is not set and isDriverMode keeps its value.
                            AuthRepository().setDriverMode(uid, true)
                            isDriverMode.value = true
                            navController.navigate(NavItem.Account.route) {
                                // Inclusive popUpTo removes any existing Account entry and
                                // everything above it, so back from Account does not reopen this
                                // form.
                                popUpTo(NavItem.Account.route) { inclusive = true }
                            }
                            bottomBarVisible.value = true
                        } catch (e: Exception) {
                            // Errors from either save call or the navigation end up here, and the
                            // user stays on the form.
                            Toast.makeText(context, "Error al guardar perfil de conductor: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            DriverDataCollectionScreen(
                onDriverProfileSubmit = onDriverProfileSubmit,
                onBack = remember(navController) { { navController.popBackStack() } },
                isDarkMode = true
            )
    }
}
