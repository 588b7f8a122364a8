/*
 * Header row for the trips list: a bold title chosen by role, and a button that asks for a reload.
 * Both read only constructor values, and the reload request is an increment of the shared
 * reloadKey counter, the same signal LoadErrorItem's retry uses.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class TripsHeaderItem(
    private val isDriver: Boolean,
    private val reloadKey: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the leftover width and pushes the button
                        // to the row's end.
                        Text(
                            if (isDriver) "Mis servicios" else "Mis viajes",
                            modifier = Modifier.weight(1f),
                            color = Indigo,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        // Incrementing gives each tap a new value, so every tap counts as a
                        // change.
                        TextButton(onClick = { reloadKey.intValue++ }) {
                            Text("Actualizar")
                        }
                    }
    }

}
