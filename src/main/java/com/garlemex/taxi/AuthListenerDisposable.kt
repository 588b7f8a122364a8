/*
 * Removes the given auth state listener from FirebaseAuth when the Compose effect that returned
 * this object leaves composition.
 */
package com.garlemex.taxi

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.auth.FirebaseAuth

/** DisposableEffectResult that unregisters the auth listener. */
class AuthListenerDisposable(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener
) : DisposableEffectResult {
    override fun dispose() {
        auth.removeAuthStateListener(listener)
    }
}
