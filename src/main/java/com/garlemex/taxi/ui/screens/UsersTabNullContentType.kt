package com.garlemex.taxi.ui.screens

/**
 * Maps every item to null, whatever the item is.
 */
internal object UsersTabNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
