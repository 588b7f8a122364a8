package com.garlemex.taxi.ui.theme

import androidx.compose.ui.unit.dp

// =====================================================
// Intu Spacing System
// Определяет отступы и размеры для согласованности
// =====================================================

object IntuSpacing {
    /**
     * The steps grow by 4 dp up to 16 dp, then jump to 24, 32 and 48 dp.
     */
    val ExtraSmall = 4.dp
    val Small = 8.dp
    val Medium = 12.dp
    val Large = 16.dp
    val ExtraLarge = 24.dp
    val Huge = 32.dp
    val Massive = 48.dp
}
