package com.garlemex.taxi

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartRoutingTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun showsText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun signedOutOpensLoginAndSignedInWithProfileOpensHome() {
        FirebaseAuth.getInstance().signOut()
        ActivityScenario.launch(MainActivity::class.java).use { showsText("Continuar con teléfono") }

        val repo = AuthRepository()
        runBlocking {
            val user = repo.signInWithGoogle("start-routing-user").getOrThrow()
            repo.saveUserProfile(user.uid, UserProfile("Ana", "Pérez", "01/01/2000", "999888777"))
        }
        ActivityScenario.launch(MainActivity::class.java).use { showsText("¡Hola, Ana!") }
    }
}
