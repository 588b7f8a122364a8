/*
 * Builds the app's Material 3 theme from the IntuColors, IntuShapes, IntuTypography and
 * IntuElevation tokens, and wraps several Material components with those tokens already applied.
 * IntuTaxiTheme picks a dark or light color scheme, builds Shapes and Typography, and hands all
 * three to MaterialTheme so that everything composed inside can read them. The card and button
 * wrappers read tokens directly, so they look the same in light and dark mode.
 * IntuGradientBackground instead reads MaterialTheme.colorScheme.surface, so its bottom color
 * comes from whichever theme encloses it.
 */
package com.garlemex.taxi.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

/**
 * Intu Taxi App Theme
 * 
 * Design system with glass-morphism cards, custom buttons and light/dark color schemes
 */
@Composable
fun IntuTaxiTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // The scheme depends only on the darkTheme argument, which defaults to false, so dark mode is
    // used only when a caller passes true. Both branches share the primary, secondary, tertiary
    // and error roles and differ in background, surface, inverse and outline colors.
    val colorScheme = if (darkTheme) {
        // The dark branch uses fixed hex literals for its surfaces, text and outlines rather than
        // tokens. The tertiary and error containers are their base color at 10% alpha, with the
        // base color itself as the on-color, so the text sits on a faint tint of its own hue.
        darkColorScheme(
            // Primary colors
            primary = IntuColors.primaryGradientStart,
            onPrimary = Color.White,
            primaryContainer = IntuColors.primaryLight,
            onPrimaryContainer = Color.White,
            
            // Secondary colors
            secondary = IntuColors.secondary,
            onSecondary = Color.White,
            secondaryContainer = IntuColors.secondaryLight,
            onSecondaryContainer = Color.White,
            
            // Tertiary colors
            tertiary = IntuColors.info,
            onTertiary = Color.White,
            tertiaryContainer = IntuColors.info.copy(alpha = 0.1f),
            onTertiaryContainer = IntuColors.info,
            
            // Background & Surface
            background = Color(0xFF0F172A),
            onBackground = Color.White,
            surface = Color(0xFF1E293B),
            onSurface = Color.White,
            surfaceVariant = Color(0xFF334155),
            onSurfaceVariant = Color(0xFFCBD5E1),
            
            // Surface tints
            surfaceTint = IntuColors.primaryGradientStart,
            inverseSurface = Color(0xFFF8FAFC),
            inverseOnSurface = Color(0xFF1C1C1E),
            
            // Error colors
            error = IntuColors.error,
            onError = Color.White,
            errorContainer = IntuColors.error.copy(alpha = 0.1f),
            onErrorContainer = IntuColors.error,
            
            // Outline
            outline = Color(0xFF475569),
            outlineVariant = Color(0xFF64748B),
            
            scrim = Color.Black.copy(alpha = 0.5f)
        )
    } else {
        // The light branch takes background, surface and text colors from tokens. outlineVariant
        // is the outline token at 50% alpha, and the inverse surface is a dark literal with white
        // content.
        lightColorScheme(
            // Primary colors
            primary = IntuColors.primaryGradientStart,
            onPrimary = Color.White,
            primaryContainer = IntuColors.primaryLight,
            onPrimaryContainer = Color.White,
            
            // Secondary colors
            secondary = IntuColors.secondary,
            onSecondary = Color.White,
            secondaryContainer = IntuColors.secondaryLight,
            onSecondaryContainer = Color.White,
            
            // Tertiary colors
            tertiary = IntuColors.info,
            onTertiary = Color.White,
            tertiaryContainer = IntuColors.info.copy(alpha = 0.1f),
            onTertiaryContainer = IntuColors.info,
            
            // Background & Surface
            background = IntuColors.background,
            onBackground = IntuColors.textPrimary,
            surface = IntuColors.surface,
            onSurface = IntuColors.textPrimary,
            surfaceVariant = IntuColors.surfaceVariant,
            onSurfaceVariant = IntuColors.textSecondary,
            
            // Surface tints
            surfaceTint = IntuColors.primaryGradientStart,
            inverseSurface = Color(0xFF1C1C1E),
            inverseOnSurface = Color.White,
            
            // Error colors
            error = IntuColors.error,
            onError = Color.White,
            errorContainer = IntuColors.error.copy(alpha = 0.1f),
            onErrorContainer = IntuColors.error,
            
            // Outline
            outline = IntuColors.outline,
            outlineVariant = IntuColors.outline.copy(alpha = 0.5f),
            
            scrim = Color.Black.copy(alpha = 0.5f)
        )
    }

    // Each IntuShapes size maps one-to-one onto a Material slot, so components that read
    // MaterialTheme.shapes pick up the app's corners.
    val shapes = Shapes(
        extraSmall = IntuShapes.extraSmall,
        small = IntuShapes.small,
        medium = IntuShapes.medium,
        large = IntuShapes.large,
        extraLarge = IntuShapes.extraLarge
    )

    // Slots not passed here, such as displaySmall, keep the Typography constructor's Material
    // defaults.
    val typography = Typography(
        displayLarge = IntuTypography.displayLarge,
        displayMedium = IntuTypography.displayMedium,
        headlineLarge = IntuTypography.headlineLarge,
        headlineMedium = IntuTypography.headlineMedium,
        headlineSmall = IntuTypography.headlineSmall,
        titleLarge = IntuTypography.titleLarge,
        titleMedium = IntuTypography.titleMedium,
        titleSmall = IntuTypography.titleSmall,
        bodyLarge = IntuTypography.bodyLarge,
        bodyMedium = IntuTypography.bodyMedium,
        bodySmall = IntuTypography.bodySmall,
        labelLarge = IntuTypography.labelLarge,
        labelMedium = IntuTypography.labelMedium,
        labelSmall = IntuTypography.labelSmall
    )

    MaterialTheme(
        colorScheme = colorScheme,
        shapes = shapes,
        typography = typography,
        content = content
    )
}

/**
 * Custom composable for glass-morphism cards
 * Provides a frosted glass look with a shadow and thin border
 */
@Composable
fun IntuGlassCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The shadow modifier is chained after the caller's modifier, so caller padding or size
    // applies before the shadow is drawn. The shadow uses the same card shape as the Card so that
    // their outlines match. The Card's own level3 elevation is applied on top of that shadow. The
    // container color is a fixed token that does not change with the theme.
    Card(
        modifier = modifier
            .shadow(
                elevation = IntuElevation.glass,
                shape = IntuShapes.card,
                ambientColor = IntuColors.glassShadow
            ),
        colors = CardDefaults.cardColors(
            containerColor = IntuColors.glassSurface
        ),
        border = BorderStroke(1.dp, IntuColors.glassBorder),
        shape = IntuShapes.card,
        elevation = CardDefaults.cardElevation(defaultElevation = IntuElevation.level3)
    ) {
        // content has no ColumnScope receiver, so children cannot use column-only modifiers such
        // as weight even though Card supplies that scope.
        content()
    }
}

/**
 * Custom composable for gradient background
 * Provides proper gradient effect for main backgrounds
 */
@Composable
fun IntuGradientBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // verticalGradient spaces its three stops evenly from top to bottom. The top is the start
    // color at 10% alpha, the middle is the end color at 5% alpha, and the bottom is the opaque
    // theme surface, so the tint fades into the surface.
    Box(
        modifier = modifier
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        IntuColors.primaryGradientStart.copy(alpha = 0.1f),
                        IntuColors.primaryGradientEnd.copy(alpha = 0.05f),
                        MaterialTheme.colorScheme.surface
                    )
                )
            )
    ) {
        // content is called without the BoxScope receiver, so children cannot use align inside
        // this Box.
        content()
    }
}

/**
 * Primary Button Component
 * Filled button with custom colors and elevation
 */
@Composable
fun IntuPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // When disabled, the container drops to 30% alpha and the content to 50%. The elevation is
    // level2 at rest, level1 while pressed and level0 when disabled.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = IntuShapes.button,
        colors = ButtonDefaults.buttonColors(
            containerColor = IntuColors.primaryGradientStart,
            contentColor = Color.White,
            disabledContainerColor = IntuColors.primaryGradientStart.copy(alpha = 0.3f),
            disabledContentColor = Color.White.copy(alpha = 0.5f)
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = IntuElevation.level2,
            pressedElevation = IntuElevation.level1,
            disabledElevation = IntuElevation.level0
        )
    ) {
        // The RowScope receiver is passed through, so an icon and a label sit side by side and can
        // use weight.
        content()
    }
}

/**
 * Secondary Button Component
 * Outlined button with a 1dp primary-colored border
 */
@Composable
fun IntuSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The border starts from Material's default outlined border and replaces its width and brush
    // with a 1dp solid primary color. The border does not depend on enabled, while the content
    // fades to 30% alpha when disabled.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = IntuShapes.button,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = IntuColors.primaryGradientStart,
            disabledContentColor = IntuColors.primaryGradientStart.copy(alpha = 0.3f)
        ),
        border = ButtonDefaults.outlinedButtonBorder.copy(
            width = 1.dp,
            brush = SolidColor(IntuColors.primaryGradientStart)
        )
    ) {
        content()
    }
}
