/*
 * Composable route body for the profile completion screen that hides the bottom bar and passes two
 * callbacks to ProfileCompletionScreen. Each profile submission launches a ProfileSubmitCoroutine
 * on the given scope, which receives the auth instance, the profile, the user read at composition,
 * the context, the repository, the controller and the bottom-bar flag. Email verification requests
 * go straight to the repository.
 */
package com.garlemex.taxi

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.ui.screens.ProfileCompletionScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** NavHost route body for the profile completion screen. */
internal class ProfileCompletionRoute(
    private val auth: FirebaseAuth,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val controller: NavHostController,
    private val bottomBarVisible: MutableState<Boolean>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
            // Set on every composition, so the bottom bar stays hidden while this route is shown.
            bottomBarVisible.value = false
            // Read once per composition. The value is also a remember key, so a different user
            // yields a new submit callback.
            val currentUser = auth.currentUser
            val context = LocalContext.current
            val onProfileSubmit: (UserProfile) -> Unit = remember(scope, auth, currentUser, context, repository, controller, bottomBarVisible) {
                { profile ->
                    scope.launch(block = ProfileSubmitCoroutine(auth, profile, currentUser, context, repository, controller, bottomBarVisible))
                }
            }
            // Keyed only on repository, so the same callback is kept across recompositions.
            val onVerifyEmail: () -> Unit = remember(repository) {
                {
                    repository.sendEmailVerification()
                }
            }
            ProfileCompletionScreen(
                phoneNumber = currentUser?.phoneNumber,
                isDarkMode = true,
                onNavigateToHome = onProfileSubmit,
                onEmailVerificationSent = onVerifyEmail
            )
    }
}
