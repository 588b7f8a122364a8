/*
 * Checks that MainActivity picks its start screen from the auth state. With no user it shows the
 * phone login. After signIn stores the default profile named Ana it opens Home with the greeting
 * and keeps it after recreate. On the Viajes tab it shows the empty message while the bottom bar
 * is still there.
 */
package com.garlemex.taxi

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartRoutingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun signedOutOpensLoginAndSignedInWithProfileOpensHome() {
        // Clearing the current user first makes the phone login the expected start.
        FirebaseAuth.getInstance().signOut()
        ActivityScenario.launch(MainActivity::class.java).use { rule.waitForText("Continuar con teléfono") }

        signIn("start-routing-user")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("¡Hola, Ana!")
            // A recreated activity reopens Home itself; the bar still shows on the other tabs.
            it.recreate()
            rule.waitForText("¡Hola, Ana!")
            rule.onNodeWithText("Viajes").performClick()
            rule.waitForText("Aún no tienes viajes")
            rule.onNodeWithText("Inicio").assertIsDisplayed()
        }
    }
}
