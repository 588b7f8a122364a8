package com.garlemex.taxi.ui.screens

/**
 * Maps every item to null, whatever the item is.
 */
internal object UsersTabItemNoKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
