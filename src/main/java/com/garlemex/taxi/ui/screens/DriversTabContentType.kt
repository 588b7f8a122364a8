package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.repositories.AdminDriver

/**
 * Maps an item index to the content type of the driver at that index.
 */
internal class DriversTabContentType(
    private val contentType: (AdminDriver) -> Any?,
    private val items: List<AdminDriver>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The index must be within items; a null result is passed on unchanged.
        return contentType.invoke(items[index])
    }
}
