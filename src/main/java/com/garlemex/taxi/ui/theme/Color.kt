package com.garlemex.taxi.ui.theme

import androidx.compose.ui.graphics.Color

// =====================================================
// Intu Color Palette
// Современная цветовая палитра приложения
// =====================================================

// === Основные бренд цвета ===
val IntuGreen = Color(0xFF004834)
/**
 * Each value is 0xAARRGGBB. The leading FF makes every colour fully opaque.
 */
val IntuGold = Color(0xFFEFB11B)
val IntuCream = Color(0xFFFCF7E5)
/**
 * Same value as IntuColors.onSurface and textPrimary, but defined separately, so each must be
 * changed on its own.
 */
val IntuGrey = Color(0xFF1C1C1E)
val IntuGreyLight = Color(0xFFF4F5F7)
val IntuPurple = Color(0xFF6F2DBD)

// === Дополнительная палитра ===
val Icterine = Color(0xFFF4F269)  // Яркий жёлтый
val Mindaro = Color(0xFFCEE26B)   // Мягкий светло-зелёный
val Pistachio = Color(0xFFA8D26D) // Зелёный фисташковый
val Mantis = Color(0xFF82C26E)    // Насыщенный зелёный
val Emerald = Color(0xFF5CB270)   // Изумрудный зелёный
val OxfordBlue = Color(0xFF0B132B) // Очень тёмный синий
val SpaceCadet = Color(0xFF1C2541) // Глубокий темно-синий
val YinmnBlue = Color(0xFF3A506B)  // Серо-синий
val Verdigris = Color(0xFF5BC0BE)  // Бирюзовый
val FluorescentCyan = Color(0xFF6FFFE9) // Яркий циан
