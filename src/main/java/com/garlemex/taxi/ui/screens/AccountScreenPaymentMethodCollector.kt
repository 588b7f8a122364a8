/*
 * Copies each payment-method string emitted by a collected flow into shared Compose state, so the
 * state keeps the latest value.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Class for collecting and updating payment method
 */
class AccountScreenPaymentMethodCollector(
    private val currentPaymentMethodState: MutableState<String>
) : FlowCollector<String> {
    
    override suspend fun emit(method: String) {
        // Last emission wins, empty strings included.
        currentPaymentMethodState.value = method
    }
}
