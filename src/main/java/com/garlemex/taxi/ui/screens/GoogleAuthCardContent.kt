/*
 * Renders a Google sign-in card: a round badge with an email icon, a title, and a status section
 * that fade in one after the other. The caller owns the visibility, loading and message states and
 * changes them; the class only reads them during composition, so each change recomposes Content.
 * The loading flag, message, cancel callback, context and result launcher are passed unchanged to
 * GoogleAuthStatusContent and are not otherwise used here.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Contenido de la tarjeta de inicio de sesión con Google.
 */
class GoogleAuthCardContent(
    private val titleVisible: MutableState<Boolean>,
    private val contentVisible: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val statusMsg: MutableState<String>,
    private val onCancel: () -> Unit,
    private val ctx: Context,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {

    /**
     * AnimatedVisibility plays the fade only when a flag goes from false to true while this is
     * composed; a flag that is already true on first composition shows its part at once.
     */
    @Composable
    fun Content() {
        Column(
            modifier            = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // An 80 dp circle filled with a radial gradient whose first color sits at the center
            // and the second at the edge.
            Box(
                modifier         = Modifier
                    .size(80.dp)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF08817E), Color(0xFF0FB9B1),
                            ),
                        ),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The 40 dp icon fills half the badge's width; a null content description marks it
                // as decorative for accessibility.
                Icon(
                    imageVector = Icons.Default.Email,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color.White,
                )
            }

            // The title fades from alpha 0 over 600 ms after a 200 ms delay, so it is fully
            // visible 800 ms after titleVisible turns true.
            AnimatedVisibility(
                visible = titleVisible.value,
                enter   = fadeIn(
                    animationSpec = tween(durationMillis = 600, delayMillis = 200),
                    initialAlpha  = 0f,
                ),
            ) {
                Text(
                    text     = "Inicia sesión con Google",
                    color    = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // With a 400 ms delay the status part finishes at 1000 ms, so if both flags flip
            // together it trails the title by 200 ms.
            AnimatedVisibility(
                visible = contentVisible.value,
                enter   = fadeIn(
                    animationSpec = tween(durationMillis = 600, delayMillis = 400),
                    initialAlpha  = 0f,
                ),
            ) {
                GoogleAuthStatusContent(loading, statusMsg, onCancel, ctx, launcher)
            }
        }
    }
}
