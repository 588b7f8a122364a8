/*
 * Form that collects first names, last names, birthdate and phone number, and once all four are
 * non-blank passes a trimmed UserProfile to onNavigateToHome. The fields use rememberSaveable so
 * they survive configuration changes, and isDarkMode sets the theme for the whole form. A separate
 * button calls onEmailVerificationSent whether or not the form is filled.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.ui.theme.IntuPrimaryButton
import com.garlemex.taxi.ui.theme.IntuTaxiTheme

/** Completar perfil: nombres, apellidos, fecha de nacimiento y número; todos obligatorios. */
@Composable
fun ProfileCompletionScreen(
    phoneNumber: String?,
    isDarkMode: Boolean,
    onNavigateToHome: (UserProfile) -> Unit,
    onEmailVerificationSent: () -> Unit,
) {
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var birthdate by rememberSaveable { mutableStateOf("") }
    // Con inicio por teléfono el número ya viene rellenado.
    var number by rememberSaveable { mutableStateOf(phoneNumber.orEmpty()) }
    // This is recomputed on every recomposition; isNotBlank means a field holding only spaces,
    // such as "  ", still counts as missing and keeps the button disabled.
    val complete = listOf(firstName, lastName, birthdate, number).all { it.isNotBlank() }
    IntuTaxiTheme(darkTheme = isDarkMode) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Completa tu perfil", style = MaterialTheme.typography.headlineMedium)
                OutlinedTextField(firstName, { firstName = it }, Modifier.fillMaxWidth(), label = { Text("Nombres") }, singleLine = true)
                OutlinedTextField(lastName, { lastName = it }, Modifier.fillMaxWidth(), label = { Text("Apellidos") }, singleLine = true)
                // Only non-blank is checked here; the dd/mm/aaaa format in the label is not
                // parsed, and the text is passed on trimmed as typed.
                OutlinedTextField(
                    birthdate, { birthdate = it }, Modifier.fillMaxWidth(),
                    label = { Text("Fecha de nacimiento (dd/mm/aaaa)") }, singleLine = true
                )
                OutlinedTextField(
                    number, { number = it }, Modifier.fillMaxWidth(), label = { Text("Número de celular") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                // Values are trimmed only when saving, so the fields keep whatever spaces the user
                // typed.
                IntuPrimaryButton(
                    onClick = {
                        onNavigateToHome(
                            UserProfile(
                                firstName = firstName.trim(), lastName = lastName.trim(),
                                birthdate = birthdate.trim(), number = number.trim()
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = complete
                ) { Text("Guardar y continuar") }
                // This button is not gated by complete, so it works with an empty form.
                TextButton(onClick = onEmailVerificationSent, modifier = Modifier.fillMaxWidth()) {
                    Text("Enviar correo de verificación")
                }
            }
        }
    }
}
