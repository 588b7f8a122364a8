/*
 * Turns a list index into that item's key; an index outside items throws.
 */
package com.garlemex.taxi.ui.screens

internal class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
