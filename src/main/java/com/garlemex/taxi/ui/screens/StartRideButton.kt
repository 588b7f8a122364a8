/*
 * Renders the button that submits a PIN, checks it through the repository and, on a match, moves
 * the ride to in_progress. All results go back through the MutableState holders the caller passes
 * in. isVerifyingPin gates the button, pinError and pinInput drive the dialog, and
 * activeRideStatus and showPinDialog change only after the ride has advanced.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garlemex.taxi.repositories.ActiveRideRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StartRideButton(
    scope: CoroutineScope,
    context: Context,
    pinInput: MutableState<String>,
    isVerifyingPin: MutableState<Boolean>,
    activeRideId: MutableState<String?>,
    repository: ActiveRideRepository,
    activeRideStatus: MutableState<String?>,
    showPinDialog: MutableState<Boolean>,
    pinError: MutableState<String?>,
) {
    // The lambda captures the state holders rather than their values, so it reads the current
    // pinInput and the other states each time it runs.
    val verifyPinAndStartRide = remember(scope, context) {
        { rideId: String ->
            isVerifyingPin.value = true
            scope.launch {
                repository.verifyStartPin(rideId, pinInput.value)
                    .onSuccess { result ->
                        if (result.first) {
                            // Only a matched PIN advances the ride; if this step fails, the dialog
                            // stays open and shows the error.
                            repository.advanceRide(rideId, "in_progress")
                                .onSuccess {
                                    activeRideStatus.value = "in_progress"
                                    showPinDialog.value = false
                                    Toast.makeText(context, "Viaje iniciado", Toast.LENGTH_SHORT).show()
                                }
                                .onFailure { pinError.value = it.message ?: "No se pudo iniciar el viaje" }
                        } else {
                            // A wrong PIN clears the field so the user can type it again.
                            pinInput.value = ""
                            val remaining = result.second
                            // The second value is the number of attempts left: 2 gives "quedan 2
                            // intentos", 1 gives the singular, and 0 or less gives the lockout
                            // message.
                            pinError.value =
                                if (remaining > 0)
                                    "PIN incorrecto. Te ${if (remaining == 1) "queda 1 intento" else "quedan $remaining intentos"}."
                                else
                                    "PIN bloqueado por demasiados intentos. Cancela el viaje por seguridad."
                        }
                    }
                    .onFailure { pinError.value = it.message ?: "No se pudo verificar el PIN" }
                // Runs after every success or failure path, which enables the button again.
                isVerifyingPin.value = false
            }
        }
    }
    // The button is enabled only with exactly four characters and no check in flight, which
    // prevents double submits; with no active ride id, a click does nothing.
    TextButton(
        onClick = { activeRideId.value?.let { rideId -> verifyPinAndStartRide(rideId) } },
        enabled = (pinInput.value.length == 4) && !isVerifyingPin.value,
        content = { Text(if (isVerifyingPin.value) "Verificando…" else "Iniciar viaje") },
    )
}
