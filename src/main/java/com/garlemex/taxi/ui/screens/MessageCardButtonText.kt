/*
 * Row-scoped button content that renders the given action label as a single Text.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MessageCardButtonText(private val actionLabel: String) : @Composable (RowScope) -> Unit {
    
    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(actionLabel)
    }

}
