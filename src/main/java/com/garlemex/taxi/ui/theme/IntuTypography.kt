package com.garlemex.taxi.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// =====================================================
// Intu Typography System
// Размеры текста по шкале Material 3
// =====================================================

object IntuTypography {
    val displayLarge = style(57, 64, FontWeight.Bold)
    val displayMedium = style(45, 52, FontWeight.Bold)
    val headlineLarge = style(32, 40, FontWeight.Bold)
    val headlineMedium = style(28, 36, FontWeight.SemiBold)
    val headlineSmall = style(24, 32, FontWeight.SemiBold)
    val titleLarge = style(22, 28, FontWeight.SemiBold)
    val titleMedium = style(16, 24, FontWeight.Medium)
    val titleSmall = style(14, 20, FontWeight.Medium)
    val bodyLarge = style(16, 24, FontWeight.Normal)
    val bodyMedium = style(14, 20, FontWeight.Normal)
    val bodySmall = style(12, 16, FontWeight.Normal)
    val labelLarge = style(14, 20, FontWeight.Medium)
    val labelMedium = style(12, 16, FontWeight.Medium)
    val labelSmall = style(11, 16, FontWeight.Medium)

    private fun style(size: Int, lineHeight: Int, weight: FontWeight) =
        TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = weight, fontSize = size.sp, lineHeight = lineHeight.sp)
}
