/*
 * Chooses the screen to show after sign-in. The profile counts as complete only when it loaded and
 * its first name, last name, birthdate and number are all non-blank. A complete profile goes to
 * the home route and any other goes to "profile_completion_phone", removing "login" from the back
 * stack in both cases.
 */
package com.garlemex.taxi

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.ui.NavItem

/** Navegación tras iniciar sesión, según si el perfil del usuario está completo. */
suspend fun postLoginNavigation(
    user: FirebaseUser,
    repository: AuthRepository,
    navController: NavHostController,
    context: Context,
    bottomBarVisible: MutableState<Boolean>,
) {
    // Catches what escapes the inner try, such as a navigation error, and shows it as a long
    // toast, with a fallback text when the message is null.
    runCatching {
        // A failed fetch is turned into a missing profile, so the user is sent to profile
        // completion instead of seeing the toast.
        val profile: UserProfile? = try {
            repository.getUserProfile(user.uid)
        } catch (e: Exception) {
            null
        }
        val isComplete = profile != null &&
                profile.firstName.isNotBlank() &&
                profile.lastName.isNotBlank() &&
                profile.birthdate.isNotBlank() &&
                profile.number.isNotBlank()

        if (isComplete) {
            bottomBarVisible.value = true
            navController.navigate(NavItem.Home.route) {
                // Inclusive removes the login entry itself, so Back does not return to the login
                // screen.
                popUpTo("login") { inclusive = true }
            }
        } else {
            navController.navigate("profile_completion_phone") {
                popUpTo("login") { inclusive = true }
            }
        }
    }.onFailure { e ->
        Toast.makeText(context, e.message ?: "Error tras iniciar sesión", Toast.LENGTH_LONG).show()
    }
}
