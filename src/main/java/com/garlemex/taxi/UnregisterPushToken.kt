package com.garlemex.taxi

import com.garlemex.taxi.push.PushNotifications

/** Da de baja el token push de este dispositivo; los errores se devuelven en el Result. */
internal suspend fun unregisterPushToken(): Result<Unit> = runCatching {
    // Any exception comes back as a failed Result instead of propagating.
    PushNotifications.unregisterToken()
}
