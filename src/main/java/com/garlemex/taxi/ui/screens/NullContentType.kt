package com.garlemex.taxi.ui.screens

/**
 * Returns null for any item. Every item gets the same null content type.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
