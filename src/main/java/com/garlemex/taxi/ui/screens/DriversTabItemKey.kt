package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.repositories.AdminDriver

/**
 * Maps an item index to the key produced for the driver at that index.
 */
internal class DriversTabItemKey(
    private val key: (AdminDriver) -> Any,
    private val items: List<AdminDriver>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        // The index must be within items, and keys must be unique per driver.
        return key.invoke(items[index])
    }
}
