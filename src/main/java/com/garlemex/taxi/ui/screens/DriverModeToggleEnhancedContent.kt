/*
 * Draws a driver/passenger toggle label as a padded row with an icon and bold text, both chosen by
 * checked and coloured by checked and enabled. Because both flags are immutable fields, each state
 * change needs a new instance. Content is a ColumnScope extension, so it can only be called inside
 * a Column's content.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal data class DriverModeToggleEnhancedContent(
    val checked: Boolean,
    val enabled: Boolean
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = if (checked) Icons.Filled.DirectionsCar else Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = when {
                    // Branch order matters: checked and enabled gives white, and any disabled
                    // state gives gray even when checked. For example, checked=true with
                    // enabled=false falls to the second branch, so only enabled and unchecked
                    // reaches the hex colour.
                    checked && enabled -> Color.White
                    !enabled -> Color.Gray
                    else -> Color(0xFF6B7280)
                }
            )
            Text(
                text = if (checked) "Conductor" else "Pasajero",
                color = when {
                    // These rules repeat the icon tint so the icon and text always share a colour,
                    // so edit both together.
                    checked && enabled -> Color.White
                    !enabled -> Color.Gray
                    else -> Color(0xFF6B7280)
                },
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
