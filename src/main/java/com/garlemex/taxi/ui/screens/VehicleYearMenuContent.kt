/*
 * Renders a vehicle-year picker inside an exposed dropdown box: a read-only text field anchored
 * through menuAnchor to a dropdown menu. The caller owns both state holders. The field displays
 * vehicleYearState, and the menu is visible while yearExpandedState is true. The menu's items come
 * from YearDropdownContent, which receives the year list and the same two holders, so any change
 * it makes shows up in the field and in the menu's visibility.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.VehicleYearMenuContent(
    vehicleYearState: MutableState<String>,
    yearExpandedState: MutableState<Boolean>,
    years: List<String>,
) {
    // Through onValueChange, input such as "20a245" becomes "2024": the letter is dropped, leaving
    // "20245", and then only the first four digits are kept.
    TextField(
        value = vehicleYearState.value,
        // Keep digits only, at most four
        onValueChange = remember {
            { input: String ->
                vehicleYearState.value = input.filter { it.isDigit() }.take(4)
            }
        },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        textStyle = MaterialTheme.typography.bodyMedium,
        label = { Text("Año") },
        leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
        trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color(0xFF08817E),
            unfocusedIndicatorColor = Color(0xFF08817E).copy(alpha = 0.5f),
        ),
    )
    // Its width is 90 percent of the available width, and its height is capped at 280dp, so a long
    // year list scrolls inside the menu. Dismissing the menu, for example by tapping outside it,
    // only sets yearExpandedState to false and leaves the year unchanged.
    DropdownMenu(
        expanded = yearExpandedState.value,
        onDismissRequest = remember { { yearExpandedState.value = false } },
        modifier = Modifier
            .fillMaxWidth(0.9f)
            .heightIn(max = 280.dp),
    ) {
        // A new YearDropdownContent is created on each recomposition of this block, and its
        // Content runs in the menu's column scope.
        with(YearDropdownContent(years, vehicleYearState, yearExpandedState)) { Content() }
    }
}
