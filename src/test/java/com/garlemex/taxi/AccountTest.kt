package com.garlemex.taxi

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.DriverProfile
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.driver.DriverOnlineService
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.Base64
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val users = FirebaseFirestore.getInstance().collection("users")
    private val repo = AuthRepository()
    private val driver = DriverProfile("Auto", "Toyota", "Yaris", "2020", "ABC-123", "Q12345678", "12345678")
    private val year = Calendar.getInstance().get(Calendar.YEAR).toString()

    // Abre la app, corre before en Inicio y luego body en la pestaña Cuenta.
    private fun account(before: () -> Unit = {}, body: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Cuenta")
            before()
            rule.onNodeWithText("Cuenta").performClick()
            rule.waitForText("Cerrar sesión")
            body(it)
        }

    // Responde al intent lanzado para resultado (cámara o selector de Google).
    private fun answer(s: ActivityScenario<MainActivity>, data: Intent) = s.onActivity {
        val a = shadowOf(it)
        val i = generateSequence { a.nextStartedActivityForResult }.first { !it.intent.action.orEmpty().endsWith("REQUEST_PERMISSIONS") }
        a.receiveResult(i.intent, Activity.RESULT_OK, data)
    }

    // La subida corre en un hilo de E/S: se espera en tiempo real.
    private fun toast(p: (String) -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); p(ShadowToast.getTextOfLatestToast().orEmpty()) }
    private fun isDriverMode(uid: String) = runBlocking { repo.getUserProfile(uid)!!.isDriverMode }
    private fun prefs() = app.getSharedPreferences("intu_driver", 0)
    private fun switchReady() = rule.waitUntil { rule.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    private fun assertStoppedService() =
        assertEquals(DriverOnlineService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

    private fun phoneUser(phone: String) = runBlocking {
        val out = System.out
        val buf = ByteArrayOutputStream()
        System.setOut(PrintStream(buf))
        try { repo.sendPhoneCode(phone) } finally { System.setOut(out) }
        val uid = repo.verifyPhoneCode(Regex("code (\\d{6})").find(buf.toString())!!.groupValues[1]).getOrThrow().uid
        repo.saveUserProfile(uid, UserProfile("Luis", "Rojas", "02/02/1990", phone))
    }

    private fun pick(field: String, item: String) {
        rule.onNodeWithText(field).performScrollTo().performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun fillForm(document: String) {
        rule.onNodeWithText("Completar datos de conductor").performClick()
        pick("Tipo de vehículo *", "Auto")
        pick("Marca *", "Toyota")
        pick("Model *", "Yaris")
        pick("Año", year)
        rule.onNodeWithText("Placa *").performTextInput("abc-123")
        rule.onNodeWithText("Licencia de conducir *").performTextInput("Q12345678")
        rule.onNodeWithText("DNI (8 dígitos) *").performTextInput(document)
    }

    private fun submit() = rule.onNode(hasText("Convertirse en conductor") and hasClickAction()).performScrollTo()

    @Test fun headerShowsTheSavedProfileAndGoogleLinkOrTheLoadError() {
        val uid = signIn("acc-header").uid
        account { rule.waitForText("Ana Pérez"); rule.waitForText("999888777"); rule.waitForText("Cuenta de Google vinculada") }
        // Un número guardado como número no se puede leer como texto.
        account(before = { users.document(uid).set(mapOf("number" to 999888777), SetOptions.merge()) }) {
            rule.waitForText("Error al cargar perfil")
            rule.waitForText("Field 'number' is not")
            rule.onNodeWithText("Perfil no disponible").assertExists()
        }
    }

    @Test fun takenPhotoIsUploadedAndShownAndAFailureSaysWhy() {
        val uid = signIn("acc-photo").uid
        val stored = File(System.getProperty("java.io.tmpdir"), "firebase-storage/profile_photos/$uid.jpg")
        stored.mkdirs() // una carpeta en su lugar hace fallar la subida
        val photo = Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        account { s ->
            rule.onNodeWithContentDescription("Foto de perfil").assertDoesNotExist()
            rule.onNodeWithText("Tomar foto").performClick()
            answer(s, photo)
            toast { it.contains("$uid.jpg") }
            stored.delete()
            rule.onNodeWithText("Tomar foto").performClick()
            answer(s, photo)
            toast { it == "Foto actualizada" }
            rule.onNodeWithContentDescription("Foto de perfil").assertExists()
        }
        assertTrue(stored.length() > 0)
        assertEquals(stored.toURI().toString().replace("file:/", "file:///"), runBlocking { repo.getUserProfile(uid)!!.photoUrl })
    }

    @Test fun googleLinkLinksTheChosenAccountUnlessAnotherUserHasIt() {
        signIn("acc-google-taken")
        phoneUser("+51900000901")
        fun link(s: ActivityScenario<MainActivity>, token: String) {
            rule.onNodeWithText("Vincular cuenta de Google").performScrollTo().performClick()
            answer(s, Intent().putExtra("idToken", token).putExtra("email", "luis@correo.pe"))
        }
        account { link(it, "acc-google-taken"); rule.waitForText("ya está vinculada a otro usuario") }
        account {
            link(it, "acc-google-new")
            rule.waitForText("Cuenta de Google vinculada exitosamente")
            rule.onNodeWithText("Cuenta de Google vinculada").assertExists()
            rule.onNodeWithText("Vincular cuenta de Google").assertDoesNotExist()
        }
    }

    @Test fun paymentChoiceIsSavedAndShown() {
        signIn("acc-pay")
        account {
            val radios = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
            radios[1].performScrollTo().performClick()
            radios[1].assertIsSelected()
            radios[0].assertIsNotSelected()
        }
        assertEquals("yape_plin", app.getSharedPreferences("intu_payment", 0).getString("payment_method", null))
    }

    @Test fun driverModeSwitchSavesAndTurningItOffTakesTheDriverOffline() {
        val uid = signIn("acc-mode").uid
        runBlocking { repo.saveDriverProfile(uid, driver) }
        prefs().edit().putBoolean("online", true).commit()
        account {
            switchReady()
            rule.onNode(isToggleable()).performClick()
            rule.waitUntil { isDriverMode(uid) }
            rule.onNodeWithText("Conductor").assertExists()
            rule.onNode(isToggleable()).performClick()
            rule.waitUntil { !isDriverMode(uid) }
        }
        assertFalse(prefs().getBoolean("online", true))
        assertStoppedService()
    }

    @Test fun driverModeSwitchRevertsWhenSavingFails() {
        val uid = signIn("acc-revert").uid
        runBlocking { repo.saveDriverProfile(uid, driver) }
        account {
            switchReady()
            // Sin documento del usuario, la actualización falla (NOT_FOUND).
            users.document(uid).delete()
            rule.onNode(isToggleable()).performClick()
            rule.waitForIdle()
            rule.onNode(isToggleable()).assertIsOff()
            rule.onNodeWithText("Pasajero").assertExists()
        }
    }

    @Test fun driverDataFormTurnsARiderIntoADriver() {
        val uid = signIn("acc-form").uid
        account {
            fillForm("12345678")
            submit().performClick()
            rule.waitForText("Conductor")
            rule.onNodeWithText("Cerrar sesión").assertExists()
        }
        assertEquals(driver.copy(vehicleYear = year), runBlocking { repo.getDriverProfile(uid) })
        assertTrue(isDriverMode(uid))
    }

    @Test fun driverDataFormNeedsEveryFieldAndAnEightCharacterDocumentAndCancelGoesBack() {
        signIn("acc-rules")
        account {
            fillForm("1234567")
            submit().assertIsNotEnabled()
            rule.onNodeWithText("DNI (8 dígitos) *").performTextInput("89")
            rule.onNodeWithText("12345678").assertExists()
            submit().assertIsEnabled()
            pick("Model *", "Otro")
            submit().assertIsNotEnabled()
            rule.onNodeWithText("Modelo *").performTextInput("Etios")
            submit().assertIsEnabled()
            rule.onNodeWithText("ABC-123").performTextClearance()
            submit().assertIsNotEnabled()
            rule.onNodeWithText("Cancelar").performScrollTo().performClick()
            rule.waitForText("Completar datos de conductor")
        }
    }

    @Test fun emailVerificationThenSignOutGoesOfflineAndBackToLogin() {
        val token = "x." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"acc-out","email":"ana@correo.pe"}""".toByteArray()) + ".y"
        val uid = signIn(token).uid
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("idToken", token))
        prefs().edit().putBoolean("online", true).commit()
        account {
            rule.onNodeWithText("Verificar correo electrónico").performScrollTo().performClick()
            rule.waitForText("Correo de verificación enviado")
            rule.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
            rule.waitForText("Continuar con teléfono")
        }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(GoogleSignIn.lastAccount)
        assertEquals(false, runBlocking { users.document(uid).get().result.getBoolean("online") })
        assertFalse(prefs().getBoolean("online", true))
        assertStoppedService()
    }
}
