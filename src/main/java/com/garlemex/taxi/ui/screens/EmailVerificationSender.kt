package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.garlemex.taxi.auth.AuthRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Sends the verification e-mail and shows a status message for a few seconds.
 */
class EmailVerificationSender(
    private val repo: AuthRepository,
    private val emailVerificationSentState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>
) {
    /**
     * This suspends for the whole time the message is shown (5 s on success, 3 s otherwise), so
     * the calling coroutine stays busy until the message is cleared.
     */
    suspend fun send() {
        try {
            if (repo.sendEmailVerification()) {
                emailVerificationSentState.value = true
                statusMessageState.value = "Correo de verificación enviado. Por favor revisa tu bandeja de entrada."
                delay(5000)
            } else {
                statusMessageState.value = "No se pudo enviar el correo de verificación."
                delay(3000)
            }
            // Reached from both branches, so every non-throwing path clears the message after its
            // delay.
            statusMessageState.value = null
        } catch (ex: CancellationException) {
            // A cancelled wait is no send error: the message is cleared and cancellation goes on.
            statusMessageState.value = null
            throw ex
        } catch (ex: Exception) {
            statusMessageState.value = "Error al enviar correo: ${ex.message}"
            delay(3000)
            statusMessageState.value = null
        }
    }
}
