/*
 * Shows the driver-search screen: an animated radar on a 120 dp canvas with a search icon over it,
 * a heading, a "scanning" line with three pulsing dots, and a cancel button. The radar's motion
 * comes from State<Float> objects that the caller passes in. The draw lambda reads their values
 * only when it runs, so each frame repaints the canvas without recomposing the layout. The dots
 * create their own animations on the shared InfiniteTransition. The cancel Surface calls onCancel
 * and is turned off while isCancelling is true.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Holds every input the screen needs. The rotation and particle values are read as degrees,
 * because the code turns them into radians. The wave alphas set both the opacity and the radius of
 * each ring.
 */
internal class CreativeDriverSearchIndicatorColumnContent(
    private val isCancelling: Boolean,
    private val onCancel: () -> Unit,
    private val wave1Alpha: State<Float>,
    private val wave2Alpha: State<Float>,
    private val wave3Alpha: State<Float>,
    private val radarRotation: State<Float>,
    private val centerPulse: State<Float>,
    private val particleOffset: State<Float>,
    private val infiniteTransition: InfiniteTransition
) {
    /**
     * The ColumnScope receiver is not used inside the body. Everything is placed in a new Column
     * that is centred horizontally.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The radar lambda below is remembered with the State objects as keys, not their values.
        // It is rebuilt only if a different State instance is passed, while value changes just
        // cause a redraw.
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Radar Visualization
            val drawRadar: DrawScope.() -> Unit = remember(wave1Alpha, wave2Alpha, wave3Alpha, radarRotation, centerPulse, particleOffset) {
                {
                    // maxRadius is half the shorter side of the canvas. For the 120 dp box at
                    // density 2, that is 240 px / 2 = 120 px.
                    val center = Offset(size.width / 2, size.height / 2)
                    val maxRadius = min(size.width, size.height) / 2

                    // Dibujar círculos concéntricos del radar
                    val circleColor = Color(0xFF00FFE0).copy(alpha = 0.3f)
                    // Dp widths are turned into pixels on each draw, so they follow the current
                    // density.
                    val strokeWidth = 2.dp.toPx()
                    
                    // Círculos de referencia del radar
                    drawCircle(
                        color = circleColor,
                        radius = maxRadius * 0.9f,
                        center = center,
                        style = Stroke(width = strokeWidth)
                    )
                    // copy() replaces alpha 0.3 with 0.4 instead of multiplying it. The inner ring
                    // at 0.6 of the radius is therefore drawn more opaque than the outer ring at
                    // 0.9.
                    drawCircle(
                        color = circleColor.copy(alpha = 0.4f),
                        radius = maxRadius * 0.6f,
                        center = center,
                        style = Stroke(width = strokeWidth)
                    )
                    
                    // Ondas expansivas del radar
                    val waveRadius1 = (maxRadius * 0.7f) * (1f - wave1Alpha.value)
                    // A ring grows as its alpha falls. With alpha 1 the radius is 0. With alpha
                    // 0.25 and maxRadius 120 px, it is 0.7 × 120 × 0.75 = 63 px.
                    val waveRadius2 = (maxRadius * 0.7f) * (1f - wave2Alpha.value)
                    val waveRadius3 = (maxRadius * 0.7f) * (1f - wave3Alpha.value)
                    val waveStrokeWidth = 3.dp.toPx()
                    
                    // The stroke opacity is the wave alpha scaled by 0.7. A ring that has just
                    // appeared shows at 0.7 and fades to nothing at its largest size.
                    drawCircle(
                        color = circleColor.copy(alpha = wave1Alpha.value * 0.7f),
                        radius = waveRadius1,
                        center = center,
                        style = Stroke(width = waveStrokeWidth)
                    )
                    drawCircle(
                        color = circleColor.copy(alpha = wave2Alpha.value * 0.7f),
                        radius = waveRadius2,
                        center = center,
                        style = Stroke(width = waveStrokeWidth)
                    )
                    drawCircle(
                        color = circleColor.copy(alpha = wave3Alpha.value * 0.7f),
                        radius = waveRadius3,
                        center = center,
                        style = Stroke(width = waveStrokeWidth)
                    )
                    
                    // Línea de escaneo rotatoria (radar sweep)
                    val sweepAngle = Math.toRadians(radarRotation.value.toDouble())
                    // The sweep runs 0.8 of the radius from the centre. Zero degrees points right,
                    // and canvas y grows downward, so rising degrees turn it clockwise. At 90° the
                    // end point is center + (0, 96 px) when maxRadius is 120 px.
                    val sweepLength = maxRadius * 0.8f
                    val sweepColor = Color(0xFF00FFE0)
                    drawLine(
                        color = sweepColor,
                        start = center,
                        end = Offset(
                            center.x + cos(sweepAngle).toFloat() * sweepLength,
                            center.y + sin(sweepAngle).toFloat() * sweepLength
                        ),
                        strokeWidth = 4.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                    
                    // Centro pulsante con punto central
                    val pulseRadius = maxRadius * 0.15f * centerPulse.value
                    // This is drawn after the sweep line, so the pulsing disc covers where the
                    // line starts. With centerPulse 1 and maxRadius 120 px, the cyan disc has an
                    // 18 px radius and the white core 10.8 px.
                    drawCircle(
                        color = Color(0xFF00FFE0),
                        radius = pulseRadius,
                        center = center,
                        style = Fill
                    )
                    drawCircle(
                        color = Color.White.copy(alpha = 0.9f),
                        radius = pulseRadius * 0.6f,
                        center = center,
                        style = Fill
                    )
                    
                    // Partículas animadas alrededor
                    val particleAngle = Math.toRadians(particleOffset.value.toDouble())
                    // Particles sit at 0.85 of the radius, just inside the 0.9 reference ring.
                    val particleRadius = maxRadius * 0.85f
                    val particleCount = 8
                    for (i in 0 until particleCount) {
                        // The eight particles are spaced 2π/8 (45°) apart, and particleOffset
                        // turns the whole set. With an offset of 10°, particle 2 sits at 100°.
                        val angle = (i * 2 * Math.PI / particleCount) + particleAngle
                        val x = center.x + cos(angle).toFloat() * particleRadius
                        val y = center.y + sin(angle).toFloat() * particleRadius
                        val particleColor = Color(0xFF00FFE0).copy(alpha = 0.8f)
                        drawCircle(
                            color = particleColor,
                            radius = 3.dp.toPx(),
                            center = Offset(x, y),
                            style = Fill
                        )
                    }
                }
            }
            
            // The Canvas fills this fixed 120 dp box. The Icon comes after it, so it is drawn on
            // top at the centre.
            Box(
                modifier = Modifier.size(120.dp),
                contentAlignment = Alignment.Center
            ) {
                // Radar Sweep Visualization
                Canvas(
                    modifier = Modifier.fillMaxSize(),
                    onDraw = drawRadar
                )

                // Center Icon (Search)
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null, // Decorative
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF08817E)
                )
            }

            // This space separates the radar from the heading.
            Spacer(modifier = Modifier.height(24.dp))

            // The fontSize and fontWeight given here override the matching values from
            // headlineSmall.
            Text(
                text = "Buscando conductor",
                style = MaterialTheme.typography.headlineSmall,
                color = Color(0xFFE8F8F7),
                fontWeight = FontWeight.Bold,
                fontSize = 24.sp
            )
            // This small gap keeps the status line close to the heading.
            Spacer(modifier = Modifier.height(8.dp))
            
            // Texto "Escaneando área" con puntos animados
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fontSize and fontWeight given here override the matching values from
                // bodyMedium.
                Text(
                    text = "Escaneando área",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFF88D8D5),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                // This gap separates the label from the dots that follow it.
                Spacer(modifier = Modifier.width(4.dp))
                // Puntos animados
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // There is always a fixed count of three dots, so the animateFloat calls keep
                    // the same order between recompositions. Each dot fades from 0.3 to 1 over
                    // 1000 ms and then back, because the repeat mode is Reverse. Its start is
                    // delayed by index × 200 ms (0, 200, 400 ms), so the dots pulse one after
                    // another.
                    for (dot in 0..2) {
                        val dotAlpha by infiniteTransition.animateFloat(
                            initialValue = 0.3f,
                            targetValue = 1f,
                            animationSpec = infiniteRepeatable(
                                animation = tween(
                                    durationMillis = 1000,
                                    delayMillis = dot * 200,
                                    easing = FastOutSlowInEasing
                                ),
                                repeatMode = RepeatMode.Reverse
                            ),
                            label = "text_dot_$dot"
                        )
                        // The clip comes before the background, so the 3 dp fill is painted as a
                        // circle.
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 1.dp)
                                .size(3.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = dotAlpha))
                        )
                    }
                }
            }
            
            // This space separates the status line from the cancel button.
            Spacer(modifier = Modifier.height(24.dp))
            // While isCancelling is true the Surface is turned off, so further taps do not call
            // onCancel. The border gradient runs cyan, white, cyan.
            Surface(
                onClick = onCancel,
                modifier = Modifier
                    .height(48.dp)
                    .padding(horizontal = 20.dp),
                enabled = !isCancelling,
                shape = RoundedCornerShape(24.dp),
                color = Color(0xFF08817E).copy(alpha = 0.4f),
                tonalElevation = 0.dp,
                shadowElevation = 4.dp,
                border = BorderStroke(
                    width = 2.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF00FFE0).copy(alpha = 0.8f),
                            Color.White.copy(alpha = 0.6f),
                            Color(0xFF00FFE0).copy(alpha = 0.8f)
                        )
                    )
                )
            ) {
                // isCancelling is passed on so the button content can match the button's enabled
                // state.
                CancelButtonContent(isCancelling)
            }
        }
    }

}
