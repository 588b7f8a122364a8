package com.garlemex.taxi.ui.theme

import androidx.compose.ui.unit.dp

// =====================================================
// Intu Elevation System
// Определяет тени и глубину для элементов UI
// =====================================================

object IntuElevation {
    /**
     * The levels increase from 0 to 24 dp. glass, at 20 dp, lies between level5 and level6 and is
     * outside the sequence.
     */
    val level0 = 0.dp
    val level1 = 2.dp
    val level2 = 4.dp
    val level3 = 8.dp
    val level4 = 12.dp
    val level5 = 16.dp
    val level6 = 24.dp

    // Спецэффекты
    val glass = 20.dp
}
