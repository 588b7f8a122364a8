/*
 * Turns an item-based key lambda into an index-based one.
 */
package com.garlemex.taxi.ui.screens

import com.garlemex.taxi.repositories.AdminUser

internal class UsersTabItemKey(
    private val key: (Any) -> Any,
    private val items: List<AdminUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
