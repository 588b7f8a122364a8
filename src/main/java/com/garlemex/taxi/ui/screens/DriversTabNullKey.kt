package com.garlemex.taxi.ui.screens

/**
 * Default content type for driver items: always null.
 */
internal object DriversTabNullKey : (Any?) -> Any? {
    /**
     * Every driver item gets the same null content type.
     */
    override operator fun invoke(p1: Any?): Any? = null
}
