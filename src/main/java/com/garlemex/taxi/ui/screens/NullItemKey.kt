package com.garlemex.taxi.ui.screens

/**
 * Returns null for any item. A null key makes a lazy list key items by position.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
