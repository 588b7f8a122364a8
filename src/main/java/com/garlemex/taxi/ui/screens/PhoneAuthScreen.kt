/*
 * Two-step phone sign-in: the user enters a number and requests an SMS code, then enters the code
 * and verifies it through AuthRepository. codeSent reveals the second step, busy disables both
 * buttons while a request runs, and error holds the latest failure message. Requests run in the
 * composition's coroutine scope, and a successful verification hands the FirebaseUser to
 * onSignedIn.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.ui.theme.IntuPrimaryButton
import kotlinx.coroutines.launch

/** Inicio de sesión por teléfono: número, código SMS y verificación. */
@Composable
fun PhoneAuthScreen(repo: AuthRepository, onSignedIn: (FirebaseUser) -> Unit) {
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    // One flag covers both requests, so a send and a verify cannot run at the same time.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Ingresa con tu celular", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Número de celular (+51...)") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        // error is cleared before each attempt so an old message does not sit next to a new
        // request; busy is reset after either outcome.
        IntuPrimaryButton(onClick = {
            busy = true
            error = null
            scope.launch {
                // The number is trimmed before sending, and any exception from sendPhoneCode
                // becomes the error text instead of escaping the coroutine. The send button stays
                // after codeSent, so a code can be requested again.
                runCatching { repo.sendPhoneCode(phone.trim()) }
                    .onSuccess { codeSent = true }
                    .onFailure { error = it.message ?: "No se pudo enviar el código" }
                busy = false
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = phone.isNotBlank() && !busy) { Text("Enviar código") }
        if (codeSent) {
            OutlinedTextField(
                code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Código SMS") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            IntuPrimaryButton(onClick = {
                busy = true
                error = null
                scope.launch {
                    // Success or failure is read from the returned value; on success the user goes
                    // straight to onSignedIn.
                    repo.verifyPhoneCode(code.trim())
                        .onSuccess(onSignedIn)
                        .onFailure { error = it.message ?: "Código incorrecto" }
                    busy = false
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = code.isNotBlank() && !busy) { Text("Verificar") }
        }
        // The error shows below whichever step is visible; null shows nothing.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
