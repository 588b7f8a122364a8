package com.garlemex.taxi.ui.theme

import androidx.compose.ui.graphics.Color

// =====================================================
// Intu Modern Palette - Современная цветовая палитра
// =====================================================

object IntuColors {
    // === Основные цвета ===
    val primaryGradientStart = Color(0xFF667EEA)  // Сине-фиолетовый
    /**
     * Used with PrimaryGradientStart as the two ends of one gradient.
     */
    val primaryGradientEnd = Color(0xFF764BA2)    // Фиолетовый
    val primaryLight = Color(0xFF8B5CF6)          // Светло-фиолетовый
    val PrimaryDark = Color(0xFF5B21B6)           // Тёмно-фиолетовый

    // === Акцентные цвета ===
    val secondary = Color(0xFFF093FB)             // Розовый
    val secondaryLight = Color(0xFFFBBF24)        // Янтарный
    val SecondaryDark = Color(0xFFF59E0B)         // Оранжевый

    // === Семантические цвета ===
    val Success = Color(0xFF10B981)               // Успех - зелёный
    /**
     * Same value as SecondaryDark. The two are separate constants, so changing one leaves the
     * other.
     */
    val Warning = Color(0xFFF59E0B)               // Предупреждение - оранжевый
    val error = Color(0xFFEF4444)                 // Ошибка - красный
    val info = Color(0xFF3B82F6)                  // Информация - синий

    // === Фоны и поверхности ===
    val background = Color(0xFFF8FAFC)            // Светлый фон
    val surface = Color(0xFFFFFFFF)               // Белые поверхности
    val surfaceVariant = Color(0xFFF1F5F9)        // Нежные вариации фона
    val OnSurface = Color(0xFF1C1C1E)             // Текст на поверхности
    val OnSurfaceVariant = Color(0xFF6B7280)      // Вторичный текст
    val outline = Color(0xFFE5E7EB)               // Границы

    // === Специальные эффекты ===
    val glassSurface = Color.White.copy(alpha = 0.2f)
    /**
     * An alpha of 0.3f is about 77 of 255, so white stays mostly see-through. GlassSurface at 0.2f
     * is about 51.
     */
    val glassBorder = Color.White.copy(alpha = 0.3f)
    val glassShadow = Color.Black.copy(alpha = 0.2f)

    // === Текст ===
    val textPrimary = Color(0xFF1C1C1E)           // Основной текст
    /**
     * Same value as OnSurfaceVariant, and TextPrimary matches OnSurface. Edit the pairs together
     * to keep them equal.
     */
    val textSecondary = Color(0xFF6B7280)         // Вторичный текст
    val TextTertiary = Color(0xFF9CA3AF)          // Третичный текст

    // === Графики ===
    val ChartPrimary = Color(0xFF4CA1AF)
    val ChartSecondary = Color(0xFF2C3E50)
    /**
     * Same value as PrimaryGradientStart.
     */
    val ChartAccent = Color(0xFF667EEA)
}
