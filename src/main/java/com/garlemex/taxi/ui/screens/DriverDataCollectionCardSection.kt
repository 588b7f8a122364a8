/*
 * Wraps the driver and vehicle data form in a styled Material 3 card. The caller builds the class
 * with its state holders, option lists and callbacks, then calls invoke from an
 * animated-visibility block. Invoke forwards every value unchanged to
 * driverDataCollectionCardContent and runs the result inside the card. Because the MutableState
 * objects themselves are passed, not their current values, the caller and the card content share
 * the same state, and any write made through them is seen on both sides.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.garlemex.taxi.auth.DriverProfile

/**
 * All fields come from the constructor and are forwarded as they are, so this class holds no state
 * of its own. Any field added here must also be passed in the forwarding call inside invoke, or
 * the card content will not receive it.
 */
class DriverDataCollectionCardSection(
    private val titleVisible: MutableState<Boolean>,
    private val contentVisible: MutableState<Boolean>,
    private val isConversion: Boolean,
    private val vehicleBrandsByType: Map<String, List<String>>,
    private val vehicleModelsByBrand: Map<String, List<String>>,
    private val buttonsVisible: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val vehicleType: MutableState<String>,
    private val vehicleTypes: List<Pair<String, ImageVector>>,
    private val vehicleBrand: MutableState<String>,
    private val brandExpanded: MutableState<Boolean>,
    private val vehicleModel: MutableState<String>,
    private val isCustomModel: MutableState<Boolean>,
    private val modelExpanded: MutableState<Boolean>,
    private val yearExpanded: MutableState<Boolean>,
    private val vehicleYear: MutableState<String>,
    private val years: List<String>,
    private val licensePlate: MutableState<String>,
    private val documentNumber: MutableState<String>,
    private val driverLicense: MutableState<String>,
    private val onSubmit: (DriverProfile) -> Unit,
    private val onCancel: () -> Unit
) {
    // Semi-transparent white card hosting the driver and vehicle data form.
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // A width fraction of 0.92 on a 400 dp parent gives a 368 dp card, and an alpha of 0.95
        // lets 5% of what lies behind show through. The content lambda runs with the Card's
        // ColumnScope as its receiver, so the `this` passed to invoke refers to that column scope
        // and not to the AnimatedVisibilityScope parameter.
        Card(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White.copy(alpha = 0.95f)
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 12.dp
            ),
            content = {
                driverDataCollectionCardContent(
                    titleVisible = titleVisible,
                    contentVisible = contentVisible,
                    isConversion = isConversion,
                    vehicleBrandsByType = vehicleBrandsByType,
                    vehicleModelsByBrand = vehicleModelsByBrand,
                    buttonsVisible = buttonsVisible,
                    expanded = expanded,
                    vehicleType = vehicleType,
                    vehicleTypes = vehicleTypes,
                    vehicleBrand = vehicleBrand,
                    brandExpanded = brandExpanded,
                    vehicleModel = vehicleModel,
                    isCustomModel = isCustomModel,
                    modelExpanded = modelExpanded,
                    yearExpanded = yearExpanded,
                    vehicleYear = vehicleYear,
                    years = years,
                    licensePlate = licensePlate,
                    documentNumber = documentNumber,
                    driverLicense = driverLicense,
                    onSubmit = onSubmit,
                    onCancel = onCancel
                ).invoke(this)
            }
        )
    }
}
