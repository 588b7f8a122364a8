package com.garlemex.taxi

import androidx.compose.runtime.MutableState
import com.garlemex.taxi.auth.AuthRepository

/**
 * Si el guardado falla, revertir el estado al modo anterior.
 */
internal suspend fun AuthRepository.updateDriverMode(
    uid: String,
    newDriverMode: Boolean,
    isDriverMode: MutableState<Boolean>
) {
    try {
        setDriverMode(uid, newDriverMode)
    } catch (e: Exception) {
        // Sets the opposite of newDriverMode. The exception is not rethrown, so callers see the
        // failure only through this state.
        isDriverMode.value = !newDriverMode
    }
}
