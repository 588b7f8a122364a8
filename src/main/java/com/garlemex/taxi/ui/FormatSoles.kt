package com.garlemex.taxi.ui

import java.util.Locale

/** Importe en soles con dos decimales, p. ej. "S/ 12.50". */
fun formatSoles(amount: Double): String = String.format(Locale.US, "S/ %.2f", amount)
