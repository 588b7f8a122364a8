/*
 * Renders the confirm button for a user action that was chosen earlier. Pressing it clears the
 * pending action and passes the user, the action and the shared state (busy id, reload counter,
 * scope, repository) to usersTabRun.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.repositories.AdminRepository
import com.garlemex.taxi.repositories.AdminUser
import kotlinx.coroutines.CoroutineScope

/** Confirm button of a pending user action: clears the pending action and runs it. */
internal class UsersTabActionButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onOwnAccountDeleted: () -> Unit,
    private val user: AdminUser,
    private val action: UserAction,
    private val pendingActionState: MutableState<Pair<AdminUser, UserAction>?>,
    private val busyUserIdState: MutableState<String?>,
    private val repo: AdminRepository,
    private val myUid: String,
    private val localReloadState: MutableIntState,
    private val confirm: String
) {
    /**
     * Reads no state of its own: all mutable state comes in through the constructor and is shared
     * with the caller.
     */
    @Composable
    operator fun invoke() {
        // The pending pair is nulled before usersTabRun is called, so it is already clear when the
        // run starts.
        TextButton(onClick = {
            pendingActionState.value = null
            usersTabRun(scope, busyUserIdState, repo, context, myUid, onOwnAccountDeleted, localReloadState, user, action)
        }) {
            // Only MakeAdmin is drawn in teal; every other action uses red.
            Text(confirm, color = if (action == UserAction.MakeAdmin) AdminTeal else AdminRed)
        }
    }
}
