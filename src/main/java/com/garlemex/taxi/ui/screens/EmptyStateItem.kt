/*
 * Lazy list item that shows a MessageCard saying the user has no rides yet.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmptyStateItem(private val isDriver: Boolean) : @Composable (LazyItemScope) -> Unit {
    
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Title and hint both switch on isDriver: drivers are pointed to Inicio to start, and
        // passengers are told their requested rides will appear here.
        MessageCard(
                                if (isDriver) "Aún no tienes servicios" else "Aún no tienes viajes",
                                if (isDriver) "Pulsa \"Empezar ahora\" en Inicio para recibir solicitudes."
                                else "Cuando pidas un mototaxi, tus viajes aparecerán aquí."
                            )
    }

}
