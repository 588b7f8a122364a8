package com.garlemex.taxi.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Destinos de la barra inferior. */
sealed class NavItem(val route: String, val label: String, val icon: ImageVector) {
    object Home : NavItem("home", "Inicio", Icons.Default.Home)
    object Trips : NavItem("trips", "Viajes", Icons.Default.DirectionsCar)
    object Account : NavItem("account", "Cuenta", Icons.Default.Person)
}
