package com.garlemex.taxi

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.ui.NavItem
import kotlinx.coroutines.CoroutineScope

/** Guarda el perfil completado y navega a Home con la barra inferior visible. */
internal class ProfileSubmitCoroutine(
    private val auth: FirebaseAuth,
    private val profile: UserProfile,
    private val currentUser: FirebaseUser?,
    private val context: Context,
    private val repository: AuthRepository,
    private val controller: NavHostController,
    private val bottomBarVisible: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        val uid = (currentUser ?: auth.currentUser)?.uid
        if (uid == null) {
            Toast.makeText(context, "Inicia sesión de nuevo", Toast.LENGTH_LONG).show()
            return
        }
        try {
            repository.saveUserProfile(uid, profile)
            bottomBarVisible.value = true
            controller.navigate(NavItem.Home.route) {
                popUpTo("profile_completion_phone") { inclusive = true }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error al guardar perfil: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
