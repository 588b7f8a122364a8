/*
 * Stores the current searching flag under the "online" preference key.
 */
package com.garlemex.taxi.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal suspend fun saveOnlineStatus(
    driverPrefs: SharedPreferences,
    isSearching: MutableState<Boolean>,
) {
    // apply() updates memory and writes to disk asynchronously.
    driverPrefs.edit().putBoolean("online", isSearching.value).apply()
}
