/*
 * Coroutine body that makes both the bottom bar and the home bar visible. It ignores the scope it
 * receives and calls nothing that suspends.
 */
package com.garlemex.taxi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShowBarsCoroutine(
    private val bottomBarVisible: MutableState<Boolean>,
    private val homeBarVisible: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        bottomBarVisible.value = true
        homeBarVisible.value = true
    }
}
