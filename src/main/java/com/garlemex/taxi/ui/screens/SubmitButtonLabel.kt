/*
 * Shows the submit button's text inside the button's row, using the conversion label when
 * isConversion is true and the save label otherwise, in semibold titleSmall.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.SubmitButtonLabel(
    isConversion: Boolean,
) {
    Text(
        text = if (isConversion) "Convertirse en conductor" else "Guardar",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}
