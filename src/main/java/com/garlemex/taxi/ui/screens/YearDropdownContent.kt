/*
 * Renders one dropdown item per year string and keeps the selection in MutableStates passed in by
 * the caller. Clicking an item stores that year in vehicleYear and sets yearExpanded to false.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The caller owns both states, and this class only reads and overwrites them, so each click is
 * visible to the caller at once.
 */
internal class YearDropdownContent(
    private val years: List<String>,
    private val vehicleYear: MutableState<String>,
    private val yearExpanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // Items keep list order, and an empty list shows nothing. Duplicate strings give duplicate
        // items, which all highlight together when they match the selection.
        years.forEach { year ->
            DropdownMenuItem(
                text = {
                    // The currently selected year is highlighted
                    Text(
                        text = year,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (year == vehicleYear.value) Color(0xFF08817E) else Color.Black,
                        fontWeight = if (year == vehicleYear.value) FontWeight.Bold else FontWeight.Normal
                    )
                },
                onClick = {
                    vehicleYear.value = year
                    yearExpanded.value = false
                }
            )
        }
    }
}
