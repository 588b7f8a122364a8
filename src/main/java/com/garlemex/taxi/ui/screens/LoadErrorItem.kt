/*
 * Lazy list item that reports a failed ride load and offers a retry button.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class LoadErrorItem(
    private val loadError: MutableState<String?>,
    private val reloadKey: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // A null error shows as an empty body; retry bumps reloadKey, the same counter the
        // header's Actualizar button increments, so both send one reload signal.
        MessageCard(
                                "No se pudieron cargar tus viajes",
                                loadError.value ?: "",
                                actionLabel = "Reintentar"
                            ) { reloadKey.intValue++ }
    }

}
