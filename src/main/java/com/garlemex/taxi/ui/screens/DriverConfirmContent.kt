/*
 * Renders the confirm button of a driver-status dialog. Clicking it clears the pending
 * confirmation, then passes the driver and target status to driversTabChangeStatus along with the
 * shared busy marker, repository and reload counter.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garlemex.taxi.repositories.AdminDriver
import com.garlemex.taxi.repositories.AdminRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Confirm button of the driver status confirmation dialog: closes the dialog
 * and applies the pending status change.
 */
internal class DriverConfirmContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val driver: AdminDriver,
    private val status: String,
    private val pendingConfirmation: MutableState<Pair<AdminDriver, String>?>,
    private val busyDriverId: MutableState<String?>,
    private val repo: AdminRepository,
    private val localReload: MutableIntState,
    private val rejecting: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The remember is keyed only on scope, context, driver and status, so the click lambda is
        // rebuilt only when one of these changes.
        val onClick = remember(scope, context, driver, status) {
            {
                // Clearing the pending confirmation first closes the dialog before the status
                // change starts.
                pendingConfirmation.value = null
                driversTabChangeStatus(scope, busyDriverId, repo, context, localReload, driver, status)
            }
        }
        TextButton(onClick = onClick) {
            // The label depends only on rejecting, not on status, so a caller must keep the two
            // consistent.
            Text(
                text = if (rejecting) "Rechazar" else "Suspender",
                color = AdminRed
            )
        }
    }
}
