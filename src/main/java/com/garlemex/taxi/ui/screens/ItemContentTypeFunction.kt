/*
 * Maps a list index to that item's content type using the given lambda.
 */
package com.garlemex.taxi.ui.screens

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
