/*
 * Shows the Compose UI once the push notification channel exists, and keeps the shared
 * DriverSession.appInForeground flag true only between onStart and onStop.
 */
package com.garlemex.taxi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.garlemex.taxi.driver.DriverSession
import com.garlemex.taxi.push.PushNotifications

class MainActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        DriverSession.appInForeground = true
    }

    override fun onStop() {
        // Cleared before super.onStop, mirroring onStart, which sets the flag only after super
        // returns.
        DriverSession.appInForeground = false
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushNotifications.createChannel(this)
        enableEdgeToEdge()
        setContent { App() }
    }
}
