package com.garlemex.taxi.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

// =====================================================
// Intu Shape System
// Определяет скругления и формы для компонентов UI
// =====================================================

object IntuShapes {
    // === Базовые формы ===
    val extraSmall = RoundedCornerShape(4.dp)
    /**
     * The sizes grow in 4 dp steps, from 4 dp to 20 dp.
     */
    val small = RoundedCornerShape(8.dp)
    val medium = RoundedCornerShape(12.dp)
    val large = RoundedCornerShape(16.dp)
    val extraLarge = RoundedCornerShape(20.dp)
    val full = CircleShape

    // === Специализированные формы ===
    val card = RoundedCornerShape(16.dp)
    /**
     * button and inputField equal medium, card equals large, and chip equals extraLarge. Each is
     * its own value, so changing a base shape does not change them.
     */
    val button = RoundedCornerShape(12.dp)
    val inputField = RoundedCornerShape(12.dp)
    val avatar = CircleShape
    val chip = RoundedCornerShape(20.dp)
    /**
     * Only the top corners are rounded, and the bottom corners stay square.
     */
    val bottomSheet = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
}
