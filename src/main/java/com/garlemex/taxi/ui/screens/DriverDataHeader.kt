/*
 * Draws the centered two-line title block of the driver data form. A flag fixed at construction
 * picks the wording: conversion wording when it is set, vehicle-data wording otherwise.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class DriverDataHeader(
    private val isConversion: Boolean
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so callers must invoke it from within
     * AnimatedVisibility content.
     */
    @Composable
    fun AnimatedVisibilityScope.Header() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The bold headline takes its text from isConversion, which cannot change for this
            // instance.
            Text(
                text = if (isConversion) "Convertirse en conductor" else "Datos de conductor",
                style = MaterialTheme.typography.headlineSmall,
                color = Color(0xFF1E1F47),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The subtitle follows the same flag, so the two lines always belong to the same
            // variant.
            Text(
                text = if (isConversion)
                    "Completa tu información para comenzar a generar ingresos"
                else
                    "Ingresa la información de tu vehículo",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF08817E),
                textAlign = TextAlign.Center
            )
        }
    }
}
