package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.garlemex.taxi.repositories.AdminUser

/**
 * Usuarios — guarda la acción elegida para el usuario, lo que abre el diálogo
 * de confirmación.
 */
internal class UsersTabPendingAction(
    private val user: AdminUser,
    private val pendingAction: MutableState<Pair<AdminUser, UserAction>?>
) : (UserAction) -> Unit {
    override operator fun invoke(action: UserAction) {
        // Replaces any earlier pending action, so only the latest choice reaches the dialog.
        pendingAction.value = user to action
    }
}
