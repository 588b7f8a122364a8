/*
 * Exchanges a Google account for a Firebase user through the repository. Success goes to
 * onSignedIn, while a null user or any throwable writes a message into statusMsg and passes the
 * same text to onError; loading is cleared in every case.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.auth.AuthRepository

/** Inicia sesión en Firebase con la cuenta de Google y notifica el resultado. */
internal suspend fun signInWithGoogle(
    repo: AuthRepository,
    account: GoogleSignInAccount?,
    onSignedIn: (FirebaseUser) -> Unit,
    statusMsg: MutableState<String?>,
    onError: (String) -> Unit,
    loading: MutableState<Boolean>,
) {
    try {
        // A null account throws here and ends in the catch below.
        val user = repo.signInWithGoogleAccount(account!!)
        if (user != null) {
            onSignedIn(user)
        } else {
            statusMsg.value = "Usuario inválido tras Google Sign-In"
            onError(statusMsg.value!!)
        }
    } catch (e: Throwable) {
        statusMsg.value = e.message ?: "Error al conectar con Firebase"
        onError(statusMsg.value!!)
    } finally {
        loading.value = false
    }
}
