package com.garlemex.taxi

import androidx.compose.runtime.MutableState

/**
 * Al entrar en Home, muestra la barra inferior salvo que homeBarVisible la tenga oculta.
 */
internal suspend fun MutableState<Boolean>.runBottomBarEffect(homeBarVisible: MutableState<Boolean>) {
    // Writes only when homeBarVisible is true; otherwise the bar keeps its current state.
    if (homeBarVisible.value) {
        value = true
    }
}

/** Muestra siempre la barra inferior. */
internal suspend fun MutableState<Boolean>.showBottomBar() {
    value = true
}
