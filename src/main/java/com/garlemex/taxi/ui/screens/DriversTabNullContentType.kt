package com.garlemex.taxi.ui.screens

/**
 * Default content type for driver items: always null.
 */
internal object DriversTabNullContentType : (Any?) -> Any? {
    /**
     * Every driver item gets the same null content type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
