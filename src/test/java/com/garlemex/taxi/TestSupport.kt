/*
 * Helpers for the UI tests: signIn blocks on AuthRepository to sign in with a token and can store
 * a profile, and waitForText polls the compose tree until some node contains the text.
 */
package com.garlemex.taxi

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking

/** Signs in through the Google stand-in (the token is the user's key) and saves [profile] when given. */
fun signIn(token: String, profile: UserProfile? = UserProfile("Ana", "Pérez", "01/01/2000", "999888777")): FirebaseUser =
    runBlocking {
        val repo = AuthRepository()
        // Passing profile = null leaves the signed-in user with no saved profile.
        repo.signInWithGoogle(token).getOrThrow().also { user -> profile?.let { repo.saveUserProfile(user.uid, it) } }
    }

/** Waits until some node shows [text] (substring). */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) = waitUntil(timeoutMillis) {
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
