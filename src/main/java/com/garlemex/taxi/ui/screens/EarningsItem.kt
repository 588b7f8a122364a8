/*
 * Lazy list item body that draws EarningsCard from the current ride list and driver rating pair.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.repositories.RideHistoryItem

internal class EarningsItem(
    private val rides: MutableState<List<RideHistoryItem>?>,
    private val driverRating: MutableState<Pair<Double, Int>>
) : @Composable (LazyItemScope) -> Unit {
    
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // A null ride list is passed on as an empty list, so EarningsCard always receives a list.
        EarningsCard(rides.value ?: emptyList(), driverRating.value)
    }

}
