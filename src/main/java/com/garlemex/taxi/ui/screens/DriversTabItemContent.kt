/*
 * Builds the card for the driver at index i of a lazy list and wires its four actions. Approve and
 * set-pending call driversTabChangeStatus at once. Reject and suspend only store the driver and
 * target status in pendingConfirmation, and a confirm step such as DriverConfirmContent later
 * clears that pair and applies the change.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garlemex.taxi.repositories.AdminDriver
import com.garlemex.taxi.repositories.AdminRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Item content of the drivers list in `DriversTab`: shows a driver card whose
 * approve/pending actions change the status directly, while reject/suspend
 * first ask for confirmation.
 */
internal class DriversTabItemContent(
    private val items: List<AdminDriver>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busyDriverId: MutableState<String?>,
    private val repo: AdminRepository,
    private val localReload: MutableIntState,
    private val pendingConfirmation: MutableState<Pair<AdminDriver, String>?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the list lookup throws IndexOutOfBoundsException.
        val driver = items[i]
        // A single id marks at most one card busy: "d1" flags only the card whose id is "d1", and
        // null flags none.
        val isBusy = busyDriverId.value == driver.id
        val onApprove = remember(scope, context, driver) {
            { driversTabChangeStatus(scope, busyDriverId, repo, context, localReload, driver, "approved") }
        }
        // Nothing changes status here. Storing the pair is what opens the confirmation dialog.
        val onRequestReject = remember(driver) {
            { pendingConfirmation.value = driver to "rejected" }
        }
        val onRequestSuspend = remember(driver) {
            { pendingConfirmation.value = driver to "suspended" }
        }
        val onRequestPending = remember(scope, context, driver) {
            { driversTabChangeStatus(scope, busyDriverId, repo, context, localReload, driver, "pending") }
        }
        AdminDriverCard(
            driver = driver,
            busy = isBusy,
            onApprove = onApprove,
            onReject = onRequestReject,
            onSuspend = onRequestSuspend,
            onSetPending = onRequestPending
        )
    }
}
