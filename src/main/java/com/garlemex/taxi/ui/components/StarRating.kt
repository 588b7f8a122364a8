package com.garlemex.taxi.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

// Cinco estrellas; las primeras [rating] van rellenas. Con onRate null no se pueden pulsar.
@Composable
fun StarRating(rating: Int, size: Dp, onRate: ((Int) -> Unit)?) {
    Row {
        for (star in 1..5) {
            val tap = if (onRate != null) Modifier.clickable { onRate(star) } else Modifier
            Icon(
                imageVector = if (star <= rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = "$star estrellas",
                modifier = Modifier.size(size).then(tap),
                tint = Color(0xFFEFB11B)
            )
        }
    }
}
