/*
 * Dismiss button of the cancel-ride dialog. A click only sets the shared flag to false, which
 * hides the dialog and leaves the ride as it is.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CancelRideDismissButton (
private val showCancelRideDialog: MutableState<Boolean>
) {
    @Composable
    fun Content()
    {
        // remember has no keys, so the lambda is built once at this call site.
        val onClick: () -> Unit = remember {
            {
                showCancelRideDialog.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = CancelRideDialogLabels.dismiss
        )
    }
}
