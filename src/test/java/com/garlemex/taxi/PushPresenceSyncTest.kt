/*
 * Checks the services around a signed-in rider's home screen: the notification channel, the stored
 * push token and the notification permission request. It also checks that sign-out marks the user
 * offline and removes the token, and that the profile is copied to Supabase. Each test signs in
 * with its own token through launchHome, which returns once the "¡Hola, Ana!" greeting shows. The
 * caller owns the returned scenario and closes it with use. Firestore results are read from the
 * returned Task's result.
 */
package com.garlemex.taxi

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.push.PushNotifications
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.net.URL
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class PushPresenceSyncTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The document in the users collection for uid; each call builds a new reference.
     */
    private fun user(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)

    /**
     * Signs in before launching, so the home screen opens for that user; returns the uid paired
     * with the open scenario.
     */
    private fun launchHome(token: String): Pair<String, ActivityScenario<MainActivity>> {
        val uid = signIn(token).uid
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("¡Hola, Ana!")
        return uid to scenario
    }

    @Test fun channelTokenAndPermissionAsk() {
        // Location is granted in advance, so the notification permission is the last request the
        // activity makes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (uid, scenario) = launchHome("push-user")
        scenario.use {
            // The token is written to the users document once the app registers for push.
            rule.waitUntil(5000) { user(uid).get().result.getString("fcmToken") != null }
            it.onActivity { a ->
                assertNotNull(a.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(PushNotifications.CHANNEL_ID))
                val ask = shadowOf(a).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
                // Feeds a denial back to the activity, which answers with a toast starting "Sin
                // notificaciones".
                a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            rule.waitForIdle()
            assertEquals(true, ShadowToast.getTextOfLatestToast()?.startsWith("Sin notificaciones"))
        }
    }

    @Test fun signOutMarksUserOfflineAndRemovesPushToken() {
        val (uid, scenario) = launchHome("presence-user")
        // online is set to true first, merged so other fields stay, so the sign-out must switch it
        // to false.
        user(uid).set(mapOf("online" to true), SetOptions.merge())
        scenario.use {
            rule.waitUntil(5000) { user(uid).get().result.getString("fcmToken") != null }
            rule.onNodeWithText("Cuenta").performClick()
            rule.waitForText("Cerrar sesión")
            rule.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
            rule.waitForText("Continuar con teléfono")
        }
        // Read after the scenario has closed.
        assertEquals(false, user(uid).get().result.getBoolean("online"))
        assertNull(user(uid).get().result.getString("fcmToken"))
    }

    @Test fun startSyncsCompleteProfileToSupabase() {
        val (uid, scenario) = launchHome("sync-user")
        scenario.use {
            rule.waitUntil(5000) {
                // Queries the Supabase REST endpoint filtered to id equals uid; the wait passes
                // once exactly one row has first_name "Ana".
                val rows = JSONArray(URL(ApiHosts.supabase + "/rest/v1/profiles?id=eq.$uid").readText())
                rows.length() == 1 && rows.getJSONObject(0).getString("first_name") == "Ana"
            }
        }
    }
}
