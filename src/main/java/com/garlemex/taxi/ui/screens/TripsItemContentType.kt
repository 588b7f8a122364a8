/*
 * Maps a list index to the content type of the item there.
 */
package com.garlemex.taxi.ui.screens

class TripsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    
    override fun invoke(index: Int): Any? = contentType(items[index])

}
