/*
 * Turns an item-based content-type lambda into the index-based form.
 */
package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.repositories.AdminUser

internal class UsersTabItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<AdminUser>
) : (Int) -> Any? {
    /**
     * Looks the item up by index, so index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
