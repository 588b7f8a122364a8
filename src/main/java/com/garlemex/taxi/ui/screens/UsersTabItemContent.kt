/*
 * Builds the card for one row of a lazy list of admin users, deriving the row's flags from the
 * shared state.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garlemex.taxi.repositories.AdminUser

internal class UsersTabItemContent(
    private val items: List<AdminUser>,
    private val myUid: String,
    private val busyUserIdState: MutableState<String?>,
    private val pendingActionState: MutableState<Pair<AdminUser, UserAction>?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val user = items[index]
        // This flag is true only for the signed-in user's own row.
        val isMine = user.id == myUid
        val isBusy = busyUserIdState.value == user.id
        // remember(user) keeps one UsersTabPendingAction per user and recreates it only when user
        // changes.
        AdminUserCard(user, isMine, isBusy, remember(user) { UsersTabPendingAction(user, pendingActionState) })
    }
}
