/*
 * Shows the account screen for one navigation route and connects its callbacks to driver-mode,
 * sign-out and navigation actions. invoke builds remembered lambdas that forward to the private
 * helpers, which take their dependencies as parameters. Turning driver mode off and signing out
 * both pass first through goOffline, which clears the stored online flag and stops the driver
 * service. A mode change updates the shared MutableState at once and is then saved on the
 * coroutine scope. Sign-out does its remote cleanup on that scope before signing out.
 */
package com.garlemex.taxi

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.driver.DriverOnlineService
import com.garlemex.taxi.ui.screens.AccountScreenEnhanced
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Account route content: driver mode toggle, sign-out and navigation to driver data and admin. */
internal class AccountRouteContent(
    private val bottomBarVisible: MutableState<Boolean>,
    private val innerPadding: PaddingValues,
    private val isDriverMode: MutableState<Boolean>,
    private val auth: FirebaseAuth,
    private val scope: CoroutineScope,
    private val repo: AuthRepository,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Keyed on Unit, so the bottom bar is made visible once when this route enters
        // composition, not on each recomposition.
        LaunchedEffect(Unit) { bottomBarVisible.value = true }
        val context = LocalContext.current
        // The lambda is rebuilt only when one of these keys changes, so the screen gets the same
        // callback instance across recompositions.
        val onDriverModeChanged = remember(context, isDriverMode, auth, scope, repo) {
            { on: Boolean -> onDriverModeChanged(auth, scope, context, isDriverMode, repo, on) }
        }
        val onSignOut = remember(context, scope, auth) {
            { onSignOut(scope, context, auth) }
        }
        // navigate throws if the route string has no matching destination in the navigation graph.
        val onOpenDriverData = remember(navController) { { navController.navigate("driver_data_collection") } }
        val onOpenAdmin = remember(navController) { { navController.navigate("admin") } }
        AccountScreenEnhanced(
            contentPadding = innerPadding,
            isDriverMode = isDriverMode.value,
            onDriverModeChanged = onDriverModeChanged,
            onSignOut = onSignOut,
            onOpenDriverData = onOpenDriverData,
            onOpenAdmin = onOpenAdmin
        )
    }

        private fun goOffline(context: Context) {
            // apply() writes asynchronously, so the stop below does not wait on disk.
            context.getSharedPreferences("intu_driver", Context.MODE_PRIVATE).edit().putBoolean("online", false).apply()
            DriverOnlineService.stop(context)
        }
        /**
         * The local state changes before the repository write, so the screen updates at once. With
         * no signed-in user nothing is saved.
         */
        private fun onDriverModeChanged(auth: FirebaseAuth, scope: CoroutineScope, context: Context, isDriverMode: MutableState<Boolean>, repo: AuthRepository, on: Boolean) {
            // Only switching off has a side effect here; switching on does not start the driver
            // service.
            if (!on) goOffline(context)
            isDriverMode.value = on
            auth.currentUser?.uid?.let { uid ->
                scope.launch { repo.updateDriverMode(uid, on, isDriverMode) }
            }
        }
        private fun onSignOut(scope: CoroutineScope, context: Context, auth: FirebaseAuth) {
            goOffline(context)
            scope.launch {
                // Wait at most 4 s each for the presence update and the push token removal before signing out
                withTimeoutOrNull(4000) { UserPresenceProvider.setOfflineOnSignOut() }
                // The waits run one after another, so sign-out may be delayed up to 8 s in all
                // when both calls hang.
                withTimeoutOrNull(4000) { unregisterPushToken() }
                // Runs even when either update times out, so sign-out is never blocked.
                auth.signOut()
                GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
            }
        }
}
