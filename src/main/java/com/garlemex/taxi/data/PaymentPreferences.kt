package com.garlemex.taxi.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** Método de pago elegido ("cash" o "yape_plin"), guardado en SharedPreferences. */
class PaymentPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("intu_payment", Context.MODE_PRIVATE)

    // Emite el método guardado y cada cambio posterior.
    val paymentMethod: Flow<String> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == KEY) trySend(read()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(read())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun savePaymentMethod(method: String) {
        prefs.edit().putString(KEY, method).apply()
    }

    private fun read() = prefs.getString(KEY, null) ?: "cash"

    private companion object {
        const val KEY = "payment_method"
    }
}
