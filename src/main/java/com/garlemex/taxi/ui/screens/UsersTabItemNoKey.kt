package com.garlemex.taxi.ui.screens

/**
 * Maps every item to null, whatever the item is.
 */
private object UsersTabItemNoKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
