/*
 * Renders a profile-load error card: invoking an instance inside a column draws a centered column
 * with an error-tinted icon, a fixed bold heading and the message from the shared nullable state,
 * which is read during composition.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Composable for the error card content
 */
class AccountScreenErrorCardContent(
    private val profileErrorState: MutableState<String?>
) {
    /**
     * As an operator extension on ColumnScope, an instance can be called like a function only from
     * within another Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null contentDescription marks the icon as decorative for accessibility, so the
                // heading text carries the meaning.
                Icon(
                    Icons.Default.Error, 
                    contentDescription = null, 
                    modifier = Modifier.size(28.dp), 
                    tint = MaterialTheme.colorScheme.error
                )
                Text(
                    "Error al cargar perfil", 
                    color = MaterialTheme.colorScheme.error, 
                    fontWeight = FontWeight.Bold, 
                    style = MaterialTheme.typography.bodyMedium
                )
                // Reading value here subscribes the card, so a new message recomposes it; null
                // shows as empty text, which still takes a row and its spacing.
                Text(
                    profileErrorState.value ?: "", 
                    color = MaterialTheme.colorScheme.error, 
                    textAlign = TextAlign.Center, 
                    style = MaterialTheme.typography.bodySmall
                )
            }
    }
}
