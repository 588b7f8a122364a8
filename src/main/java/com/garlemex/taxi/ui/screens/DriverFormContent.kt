/*
 * Renders the driver form's action area: a full-width submit button above a cancel text button.
 * The field values live in MutableState holders owned by the caller, and this code only reads
 * them. One validity check drives both the submit button's enabled flag and a guard inside the
 * click handler, so a DriverProfile built from the current values reaches onSubmit only when the
 * input is complete. isConversion only chooses the button label, and cancel goes straight to
 * onCancel.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.auth.DriverProfile

@Composable
internal fun AnimatedVisibilityScope.DriverFormContent(
    onSubmit: (DriverProfile) -> Unit,
    onCancel: () -> Unit,
    vehicleTypeState: MutableState<String>,
    vehicleBrandState: MutableState<String>,
    vehicleModelState: MutableState<String>,
    vehicleYearState: MutableState<String>,
    licensePlateState: MutableState<String>,
    driverLicenseState: MutableState<String>,
    documentNumberState: MutableState<String>,
    isConversion: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Reads every holder again at click time, so the profile carries the values as they are at
        // the tap. If any check fails, it returns without calling onSubmit.
        fun submitIfValid() {
            if (vehicleTypeState.value.isNotBlank() &&
                vehicleBrandState.value.isNotBlank() &&
                vehicleModelState.value.isNotBlank() &&
                vehicleYearState.value.isNotBlank() &&
                licensePlateState.value.isNotBlank() &&
                driverLicenseState.value.isNotBlank() &&
                documentNumberState.value.length == 8
            ) {
                onSubmit(
                    DriverProfile(
                        vehicleType = vehicleTypeState.value,
                        vehicleBrand = vehicleBrandState.value,
                        vehicleModel = vehicleModelState.value,
                        vehicleYear = vehicleYearState.value,
                        licensePlate = licensePlateState.value,
                        driverLicenseNumber = driverLicenseState.value,
                        documentNumber = documentNumberState.value,
                    ),
                )
            }
        }

        // The document number must be exactly 8 characters long
        val formValid = vehicleTypeState.value.isNotBlank() &&
            vehicleBrandState.value.isNotBlank() &&
            vehicleModelState.value.isNotBlank() &&
            vehicleYearState.value.isNotBlank() &&
            licensePlateState.value.isNotBlank() &&
            driverLicenseState.value.isNotBlank() &&
            documentNumberState.value.length == 8
        // The click lambda is remembered with onSubmit as its key, so a new callback from the
        // caller produces a new handler.
        Button(
            onClick = remember(onSubmit) { { submitIfValid() } },
            modifier =
            Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = formValid,
            shape = RoundedCornerShape(12.dp),
            colors =
            ButtonDefaults.buttonColors(
                containerColor = Color(0xFF08817E),
                contentColor = Color.White,
            ),
        ) {
            // The label is a RowScope extension, and it gets that scope from the Button content
            // lambda.
            SubmitButtonLabel(isConversion)
        }
        TextButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(text = "Cancelar")
        }
    }
}
