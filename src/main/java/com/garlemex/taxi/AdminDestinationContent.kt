/*
 * Composes the admin navigation destination. It hides the shared bottom bar while the screen is
 * shown and restores it when the screen leaves composition. It then passes AdminScreen a back
 * action that pops the back stack and a logout action. The logout action clears the local online
 * flag, stops the driver service, and signs out of Firebase and then the Google client.
 */
package com.garlemex.taxi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.garlemex.taxi.driver.DriverOnlineService
import com.garlemex.taxi.ui.screens.AdminScreen

/** Contenido del destino de administración. */
class AdminDestinationContent(
    private val bottomBarVisible: MutableState<Boolean>,
    private val innerPadding: PaddingValues,
    private val navController: NavHostController,
    private val auth: FirebaseAuth,
) {
    /**
     * Declared as an extension on AnimatedContentScope so it can be called from a navigation
     * composable's content lambda; backStackEntry is not read.
     */
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Keyed on Unit, so it runs once when the destination enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) { bottomBarVisible.value = false }
        DisposableEffect(Unit) {
            // Runs when the destination leaves composition, so the bar is shown again after
            // navigating away or popping back.
            onDispose { bottomBarVisible.value = true }
        }
        val context = LocalContext.current
        // Keeps the same lambda across recompositions while navController is unchanged, so
        // AdminScreen gets a stable callback.
        val handleBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Rebuilt only if context or auth change; the steps run in order on the caller's thread.
        val logout: () -> Unit = remember(context, auth) {
            {
                // Antes de cerrar sesión:
                // 1. Guardamos el estado OFFLINE en las preferencias locales.
                context.getSharedPreferences("intu_driver", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("online", false)
                    .apply()
                // 2. Detenemos el servicio de conductor en línea
                DriverOnlineService.stop(context)
                // 3. Nos desconectamos de Firebase
                auth.signOut()
                // 4. Cerramos sesión en el cliente de Google
                GoogleSignIn.getClient(
                    context,
                    GoogleSignInOptions.DEFAULT_SIGN_IN,
                ).signOut()
            }
        }
        AdminScreen(
            innerPadding = innerPadding,
            onBack = handleBack,
            onLogout = logout,
        )
    }
}
