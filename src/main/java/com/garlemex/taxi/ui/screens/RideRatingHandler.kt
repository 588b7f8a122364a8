/*
 * Rating callback that binds one ride and its context, so a caller passing only the rating value
 * starts rateRide for that ride.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.repositories.RideHistoryItem
import com.garlemex.taxi.repositories.RideHistoryRepository
import kotlinx.coroutines.CoroutineScope

internal class RideRatingHandler(
    private val ride: RideHistoryItem,
    private val scope: CoroutineScope,
    private val repo: RideHistoryRepository,
    private val context: Context,
    private val rides: MutableState<List<RideHistoryItem>?>,
    private val isDriver: Boolean
) : (Int) -> Unit {
    
    override fun invoke(rating: Int) {
        // rateRide is called as an extension on the captured scope, with every bound value passed
        // through unchanged alongside the rating.
        scope.rateRide(repo, context, rides, isDriver, ride, rating)
    }

}
