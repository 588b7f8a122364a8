/*
 * Shows a centred spinner while deciding where a signed-in or signed-out user should go, and hides
 * the bottom bar meanwhile. With no user it goes to login. Otherwise it loads the profile and
 * checks four fields: a complete profile goes to Home with the bar shown and starts a background
 * sync, and an incomplete one goes to phone completion. Every navigation pops "splash"
 * inclusively, so back cannot return here.
 */
package com.garlemex.taxi

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.ui.NavItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pantalla de carga dentro de [IntuApp].
 *
 * Ocultar bottombar y navegar según sesión / perfil completo.
 */
internal class AuthLoadingContent(
    private val auth: FirebaseAuth,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val repo: AuthRepository,
    private val bottomBarVisible: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // This runs on every recomposition, so the bar stays hidden while this screen is up; only
        // the Home branches turn it back on, just before navigating.
        bottomBarVisible.value = false
        val context = LocalContext.current
        val user = auth.currentUser

        // The effect is keyed on the user object, so routing reruns only when auth.currentUser
        // yields a different value, not on each recomposition.
        LaunchedEffect(user) {
            if (user == null) {
                navController.navigate("login") { popUpTo("splash") { inclusive = true } }
            } else {
                // The work runs in the outer scope rather than the effect's own, so its lifetime
                // isn't tied to this effect.
                scope.launch {
                    try {
                        val uid = user.uid
                        // A failed fetch becomes null, which counts as incomplete: the user goes
                        // to profile completion instead of the error toast.
                        val profile = try {
                            repo.getUserProfile(uid)
                        } catch (e: Exception) {
                            null
                        }
                        // All four fields need non-whitespace text; for example, a lastName of " "
                        // fails isNotBlank.
                        val isComplete = profile != null &&
                            profile.firstName.isNotBlank() &&
                            profile.lastName.isNotBlank() &&
                            profile.birthdate.isNotBlank() &&
                            profile.number.isNotBlank()
                        if (isComplete) {
                            scope.launch {
                                // The sync runs in its own coroutine and runCatching drops its
                                // failures, so Home navigation doesn't wait on it.
                                runCatching { repo.syncProfileToSupabase(uid) }
                            }
                            bottomBarVisible.value = true
                            navController.navigate(NavItem.Home.route) { popUpTo("splash") { inclusive = true } }
                        } else {
                            navController.navigate("profile_completion_phone") { popUpTo("splash") { inclusive = true } }
                        }
                    } catch (t: Throwable) {
                        // Other failures show their message, or a fallback text if the message is
                        // null, and still send the user to Home with the bar visible.
                        Toast.makeText(context, t.message ?: "Error al verificar perfil", Toast.LENGTH_LONG).show()
                        bottomBarVisible.value = true
                        navController.navigate(NavItem.Home.route) { popUpTo("splash") { inclusive = true } }
                    }
                }
            }
        }
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
