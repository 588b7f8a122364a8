package com.garlemex.taxi.driver

/** Estado del conductor compartido entre la pantalla y DriverOnlineService. */
object DriverSession {
    @Volatile
    var appInForeground = false

    @Volatile
    private var rideId: String? = null

    val activeRideId: String? get() = rideId

    fun setActiveRideId(id: String?) {
        rideId = id
    }
}
