/*
 * Draws a round status dot whose core radius is a quarter of the canvas's smaller side. When
 * pulsing, an endlessly restarting 0-to-1 progress value drives a halo that grows from the core to
 * the edge and fades out behind the core.
 */
package com.zentanix.jarvis.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun StatusIndicator(
    pulsing: Boolean,
    color: Color,
    modifier: Modifier = Modifier
) {
    if (!pulsing) {
        Canvas(modifier = modifier) {
            drawCircle(color = color, radius = size.minDimension / 4f)
        }
        return
    }

    val transition = rememberInfiniteTransition(label = "pulse")
    // Restart mode snaps progress back to 0 after each 1800 ms cycle, so every pulse begins at the
    // core instead of shrinking back.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulseProgress"
    )

    Canvas(modifier = modifier) {
        val coreRadius = size.minDimension / 4f
        val maxRadius = size.minDimension / 2f
        // The halo grows from the core to the edge while fading out.
        val radius = coreRadius + (maxRadius - coreRadius) * progress
        // On a 40 px canvas the core is 10 and the maximum is 20, so at progress 0.5 the halo has
        // radius 15 and alpha 0.25.
        drawCircle(color = color.copy(alpha = (1f - progress) * 0.5f), radius = radius)
        drawCircle(color = color, radius = coreRadius)
    }
}
