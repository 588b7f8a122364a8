/*
 * Key function that answers null for every item passed in.
 */
package com.garlemex.taxi.ui.screens

object DefaultItemKey : (Any?) -> Nothing? {
    
    override fun invoke(item: Any?): Nothing? = null

}
