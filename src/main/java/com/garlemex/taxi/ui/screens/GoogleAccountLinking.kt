/*
 * Links a Google sign-in account through the repository and reports the outcome by writing to
 * Compose state holders. Each outcome shows a status message, holds it with delay, then clears it;
 * only success also sets googleLinked and calls onLinkSuccess.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.garlemex.taxi.auth.AuthRepository
import kotlinx.coroutines.delay

/**
 * Función auxiliar para vincular cuenta de Google
 */
internal suspend fun linkGoogleAccount(
    authRepository: AuthRepository,
    account: GoogleSignInAccount,
    onLinkSuccess: () -> Unit,
    googleLinked: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    googleLinkingInProgress: MutableState<Boolean>
) {
    // The outer finally resets the in-progress flag even if a handler below throws.
    try {
        try {
            val linkedUser = authRepository.linkWithGoogleAccount(account)
            // A null result counts as failure without any exception.
            if (linkedUser != null) {
                googleLinked.value = true
                statusMessage.value = "Cuenta de Google vinculada exitosamente"
                onLinkSuccess()
                delay(5000)
            } else {
                statusMessage.value = "Error al vincular cuenta de Google"
                delay(3000)
            }
            statusMessage.value = null
        } catch (e: FirebaseAuthUserCollisionException) {
            statusMessage.value = "Esta cuenta de Google ya está vinculada a otro usuario"
            delay(5000)
            statusMessage.value = null
        } catch (e: Exception) {
            statusMessage.value = "Error al vincular cuenta: ${e.message}"
            delay(3000)
            statusMessage.value = null
        }
    } finally {
        googleLinkingInProgress.value = false
    }
}
