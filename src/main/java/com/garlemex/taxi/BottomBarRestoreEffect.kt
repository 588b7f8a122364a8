/*
 * Disposable effect result that sets the shared bottom-bar flag back to true when the effect is
 * disposed.
 */
package com.garlemex.taxi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class BottomBarRestoreEffect(private val bottomBarVisible: MutableState<Boolean>) : DisposableEffectResult {
    override fun dispose() {
        bottomBarVisible.value = true
    }
}
