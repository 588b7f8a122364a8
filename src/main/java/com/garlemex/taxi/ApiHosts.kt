package com.garlemex.taxi

/**
 * Hosts of the web APIs (Mapbox, Supabase). The system property intu.api.url points both at another
 * server, e.g. the replacement in stubs/server.
 */
object ApiHosts {
    private val override: String? = System.getProperty("intu.api.url")
    val mapbox = override ?: "https://api.mapbox.com"
    val supabase = override ?: "https://intu.supabase.co"
}
