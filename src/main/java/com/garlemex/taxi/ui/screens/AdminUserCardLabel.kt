package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garlemex.taxi.repositories.AdminUser

/**
 * Etiqueta del botón que alterna el rol de administrador del usuario.
 */
@Composable
internal fun RowScope.AdminUserCardLabel(user: AdminUser) {
    // Shows the action a click would take, so it reads opposite to the current role.
    Text(text = if (user.isAdmin) "Quitar admin" else "Hacer admin")
}
