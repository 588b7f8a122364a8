/*
 * Hands the chosen payment method to PaymentPreferences to save and does nothing else.
 */
package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.data.PaymentPreferences

suspend fun savePaymentMethod(
    paymentPreferences: PaymentPreferences,
    newMethod: String
) {
    paymentPreferences.savePaymentMethod(newMethod)
}
