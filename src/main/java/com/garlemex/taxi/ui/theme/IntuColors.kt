package com.garlemex.taxi.ui.theme

import androidx.compose.ui.graphics.Color

// =====================================================
// Intu Modern Palette - Современная цветовая палитра
// =====================================================

object IntuColors {
    // === Основные цвета ===
    val primaryGradientStart = Color(0xFF667EEA)  // Сине-фиолетовый
    /**
     * Used with primaryGradientStart as the two ends of one gradient.
     */
    val primaryGradientEnd = Color(0xFF764BA2)    // Фиолетовый
    val primaryLight = Color(0xFF8B5CF6)          // Светло-фиолетовый
    val primaryDark = Color(0xFF5B21B6)           // Тёмно-фиолетовый

    // === Акцентные цвета ===
    val secondary = Color(0xFFF093FB)             // Розовый
    val secondaryLight = Color(0xFFFBBF24)        // Янтарный
    val secondaryDark = Color(0xFFF59E0B)         // Оранжевый

    // === Семантические цвета ===
    val success = Color(0xFF10B981)               // Успех - зелёный
    /**
     * Same value as secondaryDark. The two are separate constants, so changing one leaves the
     * other.
     */
    val warning = Color(0xFFF59E0B)               // Предупреждение - оранжевый
    val error = Color(0xFFEF4444)                 // Ошибка - красный
    val info = Color(0xFF3B82F6)                  // Информация - синий

    // === Фоны и поверхности ===
    val background = Color(0xFFF8FAFC)            // Светлый фон
    val surface = Color(0xFFFFFFFF)               // Белые поверхности
    val surfaceVariant = Color(0xFFF1F5F9)        // Нежные вариации фона
    val onSurface = Color(0xFF1C1C1E)             // Текст на поверхности
    val onSurfaceVariant = Color(0xFF6B7280)      // Вторичный текст
    val outline = Color(0xFFE5E7EB)               // Границы

    // === Специальные эффекты ===
    val glassSurface = Color.White.copy(alpha = 0.2f)
    /**
     * An alpha of 0.3f is about 77 of 255, so white stays mostly see-through. glassSurface at 0.2f
     * is about 51.
     */
    val glassBorder = Color.White.copy(alpha = 0.3f)
    val glassShadow = Color.Black.copy(alpha = 0.2f)

    // === Текст ===
    val textPrimary = Color(0xFF1C1C1E)           // Основной текст
    /**
     * Same value as onSurfaceVariant, and textPrimary matches onSurface. Edit the pairs together
     * to keep them equal.
     */
    val textSecondary = Color(0xFF6B7280)         // Вторичный текст
    val textTertiary = Color(0xFF9CA3AF)          // Третичный текст

    // === Графики ===
    val chartPrimary = Color(0xFF4CA1AF)
    val chartSecondary = Color(0xFF2C3E50)
    /**
     * Same value as primaryGradientStart.
     */
    val chartAccent = Color(0xFF667EEA)
}
