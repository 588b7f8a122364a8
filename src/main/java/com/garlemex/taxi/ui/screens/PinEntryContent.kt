/*
 * Shows the PIN prompt as one input field with an optional error line below it. The caller owns
 * pinInput and pinError: the field writes a cleaned value into pinInput, and any edit clears
 * pinError. Clearing pinError removes both the error text and the field's error highlight, so a
 * message set by the caller lasts only until the next keystroke.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PinEntryContent(pinInput: MutableState<String>, pinError: MutableState<String?>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Pídele al pasajero su PIN de 4 dígitos. Lo ve en su app.")
        Spacer(Modifier.height(16.dp))
        // Because non-digits are dropped before take(4), pasting "12a345" leaves "1234", and the
        // value never holds more than four digits.
        OutlinedTextField(
            value = pinInput.value,
            onValueChange = { input ->
                // Solo dígitos, como máximo 4
                pinInput.value = input.filter { it.isDigit() }.take(4)
                pinError.value = null
            },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            isError = pinError.value != null,
            singleLine = true,
            textStyle = MaterialTheme.typography.headlineMedium.copy(
                textAlign = TextAlign.Center,
                letterSpacing = 12.sp,
            ),
        )
        // The spacer and message appear only while pinError is non-null, so the column gains this
        // row only on error.
        pinError.value?.let { error ->
            Spacer(Modifier.height(8.dp))
            // The colour is fixed here and does not come from MaterialTheme.
            Text(
                text = error,
                color = Color(0xFFB42318),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
