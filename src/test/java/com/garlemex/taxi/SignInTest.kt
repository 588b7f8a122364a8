/*
 * Tests the sign-in paths: the Google chooser's result, cancellation and failure, phone code
 * verification, and the profile-completion screen that opens when a profile is incomplete or
 * cannot be read. The Google result is delivered through Robolectric's activity shadow: the next
 * activity started for a result is taken and answered with the given extras, or cancelled when
 * there are none. The phone test captures standard output to read the SMS code printed for the
 * number, and restores System.out in finally.
 */
package com.garlemex.taxi

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Finds an editable field by a label substring.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true))

    /**
     * Waits for the text first, can scroll long forms into view, and idles afterwards so the next
     * step sees the result.
     */
    private fun click(text: String, scroll: Boolean = false) {
        rule.waitForText(text)
        rule.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        rule.waitForIdle()
    }

    // Answers the Google chooser that GoogleAuthScreen started with [extras].
    private fun chooserReturns(scenario: ActivityScenario<MainActivity>, vararg extras: Pair<String, Any>) {
        click("Continuar con Google")
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            val data = Intent()
            // Only Int and String extras are handled; any other type fails the cast.
            extras.forEach { (k, v) -> if (v is Int) data.putExtra(k, v) else data.putExtra(k, v as String) }
            shadowOf(a).receiveResult(request.intent, if (extras.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        }
    }

    private fun launchSignedOut(): ActivityScenario<MainActivity> {
        FirebaseAuth.getInstance().signOut()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test fun googleSignInOfCompleteProfileOpensHome() {
        // The account for this token is signed in once before the signed-out launch. The chooser
        // then returns the same value as idToken, and home with "Cuenta" is expected.
        signIn("google-home-user")
        launchSignedOut().use {
            chooserReturns(it, "idToken" to "google-home-user")
            rule.waitForText("¡Hola, Ana!")
            rule.onNodeWithText("Cuenta").assertExists()
        }
    }

    @Test fun cancelledChooserReturnsToLoginAndFailureShowsStatus() {
        launchSignedOut().use {
            chooserReturns(it)
            rule.waitForText("Continuar con teléfono")
            // Status code 7 must be shown both by name and by number.
            chooserReturns(it, "statusCode" to 7)
            rule.waitForText("Google Sign-In: NETWORK_ERROR (7).")
            assertEquals(null, FirebaseAuth.getInstance().currentUser)
        }
    }

    @Test fun phoneSignInRejectsWrongCodeThenOpensCompletionWithNumber() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            launchSignedOut().use {
                click("Continuar con teléfono")
                field("Número de celular").performTextInput("+51900000301")
                click("Enviar código")
                rule.waitForText("Código SMS")
                // The six-digit code printed for this number is pulled from the captured output.
                val code = Regex("SMS to \\+51900000301: code (\\d{6})").find(out.toString())!!.groupValues[1]
                // The wrong code "1" must show an error and leave nobody signed in.
                field("Código SMS").performTextInput("1")
                click("Verificar")
                rule.waitForText("invalid")
                assertEquals(null, FirebaseAuth.getInstance().currentUser)
                field("Código SMS").performTextReplacement(code)
                click("Verificar")
                rule.waitForText("Completa tu perfil")
                field("Número de celular").assert(hasText("+51900000301"))
            }
        } finally {
            System.setOut(stdout)
        }
    }

    @Test fun blankFieldLeadsToCompletionWhichVerifiesEmailAndSavesProfile() {
        val claims = """{"sub":"completion-user","email":"eva@uni.pe"}""".toByteArray()
        // The claims JSON is base64url-encoded as the middle part of a three-part token, giving
        // the user the subject and email above.
        val token = "h." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".s"
        // The blank last name is what sends this user to completion.
        val user = signIn(token, UserProfile("Eva", " ", "02/02/2001", "999111222"))
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Completa tu perfil")
            click("Enviar correo de verificación", true)
            assertTrue(user.isEmailVerified)
            field("Nombres").performTextInput("Eva")
            field("Apellidos").performTextInput("Ríos")
            field("Fecha de nacimiento").performTextInput("02/02/2001")
            // Saving stays disabled until the phone number is entered.
            rule.onNodeWithText("Guardar y continuar").assertIsNotEnabled()
            field("Número de celular").performTextInput("999111222")
            click("Guardar y continuar", true)
            rule.waitForText("¡Hola, Eva!")
        }
        // The last name typed on the completion screen must be the one stored.
        assertEquals("Ríos", runBlocking { AuthRepository().getUserProfile(user.uid) }!!.lastName)
    }

    @Test fun failedProfileFetchLeadsToCompletion() {
        val uid = signIn("fetch-fails-user").uid
        // A first name stored as a number can't be read as text, so the profile fetch fails.
        FirebaseFirestore.getInstance().collection("users").document(uid).update(mapOf("firstName" to 7))
        ActivityScenario.launch(MainActivity::class.java).use { rule.waitForText("Completa tu perfil") }
    }
}
