/*
 * Renders a cancel button for the PIN dialog that closes the dialog by clearing the shared
 * showPinDialog flag.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelPinButton(
    isVerifyingPin: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>,
) {
    // Disabled while a PIN check is running, so the dialog cannot be closed in the middle of a
    // request.
    TextButton(
        onClick = remember { { showPinDialog.value = false } },
        enabled = !isVerifyingPin.value,
        content = { Text("Cancelar") },
    )
}
