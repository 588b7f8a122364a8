/*
 * Renders a vehicle model picker as a read-only text field anchored to a dropdown menu. The
 * selected model, the menu's open flag and the custom-model flag are caller-owned MutableState
 * objects. The field shows the current model, and its arrow follows the open flag. Building the
 * menu items is handed to VehicleModelMenuItems along with all three states.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Holds the states by reference, so any write to them reaches every composable that reads them.
 */
class VehicleModelDropdownContent(
    private val vehicleModelState: MutableState<String>,
    private val modelExpandedState: MutableState<Boolean>,
    private val availableModels: List<String>,
    private val isCustomModelState: MutableState<Boolean>
) {
    /**
     * Being an ExposedDropdownMenuBoxScope extension, this must run inside an
     * ExposedDropdownMenuBox, which is what makes menuAnchor available.
     */
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // Read-only field; the value changes only through the menu items
        TextField(
            value = vehicleModelState.value, 
            onValueChange = { }, 
            readOnly = true,
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { Text("Model *", fontWeight = FontWeight.Bold, color = Color.Black) },
            leadingIcon = { Icon(Icons.Default.DirectionsCar, contentDescription = null) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = modelExpandedState.value) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent, 
                focusedIndicatorColor = Color(0xFF08817E), 
                unfocusedIndicatorColor = Color(0xFF08817E).copy(alpha = 0.5f)
            )
        )
        // Dismissing only closes the menu and leaves the chosen model as it was; nothing in this
        // class opens it.
        DropdownMenu(
            expanded = modelExpandedState.value, 
            onDismissRequest = { modelExpandedState.value = false }
        ) {
            // Passes the same state objects, so the items share them with the text field above.
            VehicleModelMenuItems(availableModels, vehicleModelState, isCustomModelState, modelExpandedState)
        }
    }
}
