/*
 * Exercises the admin panel end to end under Robolectric, with Compose and Firestore. Each test
 * seeds users and driver records, launches MainActivity, opens the panel and presses row buttons.
 * It then polls Firestore until the stored state matches the click. Every person created is signed
 * in, so openAdmin, which creates its admin last, decides who the app opens as. Its check lambda
 * runs while the scenario is open, and the scenario closes when the lambda returns. The h2000dp
 * qualifier gives the panel a very tall screen.
 */
package com.garlemex.taxi

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.DriverProfile
import com.garlemex.taxi.auth.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class AdminTest {
    /**
     * An empty rule is used because each test launches the activity itself through
     * ActivityScenario; the rule only finds and drives the composed nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Shared handle for seeding the isAdmin flag and for reading results back, always through
     * runBlocking and await.
     */
    private val db = FirebaseFirestore.getInstance()

    // A user named "<first> Quispe", with a driver record when status is given.
    private fun person(first: String, status: String? = null) = runBlocking {
        // The token "admin-test-<first>" keeps each person separate; because person signs them in,
        // the last one created is the current user (Ciro in the last test).
        val uid = signIn("admin-test-$first", UserProfile(first, "Quispe", "01/01/1990", "987654321")).uid
        // A driver profile with plate "P-<first>" is saved only when status is non-null, so Tito
        // gets a users document but no drivers document.
        status?.let { AuthRepository().saveDriverProfile(uid, DriverProfile("Mototaxi", "Bajaj", "RE", "2020", "P-$first", status = it)) }
        uid
    }

    /**
     * A fresh blocking read on every call, so the waitUntil lambdas re-fetch the document on each
     * poll instead of seeing a stale snapshot.
     */
    private fun doc(col: String, uid: String) = runBlocking { db.collection(col).document(uid).get().await() }

    /**
     * Waits for the "Cuenta" tab, then for name, a text that proves the account screen is showing
     * (the user's full name or the admin entry).
     */
    private fun openAccount(name: String) {
        rule.waitForText("Cuenta")
        rule.onNodeWithText("Cuenta").performClick()
        rule.waitForText(name)
    }

    // Signs in an admin (the flag written in the store) and opens the panel from Account.
    private fun openAdmin(first: String, check: () -> Unit) {
        val uid = person(first)
        // The flag is written before the activity launches, so the account screen already offers
        // the panel entry.
        runBlocking { db.collection("users").document(uid).update(mapOf("isAdmin" to true)).await() }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount("Panel de administración")
            // performScrollTo because the entry can sit below the visible part of the account
            // screen.
            rule.onNodeWithText("Panel de administración").performScrollTo().performClick()
            // "Conductores" marks the panel as open before check runs.
            rule.waitForText("Conductores")
            check()
        }
    }

    /**
     * Scrolls the single scrollable list until a row holding name appears, then clicks the label
     * button that is a sibling of that name; onNode fails if zero or several nodes match either
     * step.
     */
    private fun click(label: String, name: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name, substring = true))
        rule.onNode(hasText(label) and hasClickAction() and hasAnySibling(hasText(name, substring = true))).performClick()
    }

    /**
     * Limited to nodes inside a dialog because the same label, such as "Suspender" or "Eliminar",
     * is also on the row button behind it.
     */
    private fun confirm(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test fun approvesOneDriverAndSuspendsAnotherAfterConfirming() {
        val lucas = person("Lucas", "pending")
        val rosa = person("Rosa", "approved")
        openAdmin("Eva") {
            click("Aprobar", "Lucas Quispe")
            // Approval needs no dialog; the wait polls Firestore because the write completes after
            // the click returns.
            rule.waitUntil { doc("drivers", lucas).getString("status") == "approved" }
            click("Suspender", "Rosa Quispe")
            // Suspending, unlike approving, only takes effect after the dialog is confirmed.
            confirm("Suspender")
            rule.waitUntil { doc("drivers", rosa).getString("status") == "suspended" }
            rule.onNode(hasText("Suspendido") and hasAnySibling(hasText("Rosa Quispe"))).assertExists()
        }
    }

    @Test fun makesOneUserAdminAndDeletesAnother() {
        val tito = person("Tito")
        val olga = person("Olga", "pending")
        openAdmin("Iris") {
            rule.onNodeWithText("Usuarios").performClick()
            click("Hacer admin", "Tito Quispe")
            confirm("Hacer admin")
            rule.waitUntil { doc("users", tito).getBoolean("isAdmin") == true }
            click("Eliminar", "Olga Quispe")
            confirm("Eliminar")
            // Deleting another user removes both the users and the drivers document, and the admin
            // stays signed in, unlike in the self-delete case of the last test.
            rule.waitUntil { !doc("users", olga).exists() && !doc("drivers", olga).exists() }
            assertNotNull(FirebaseAuth.getInstance().currentUser)
        }
    }

    @Test fun onlyAnAdminSeesTheWayInThenBackAndLogout() {
        person("Nico")
        ActivityScenario.launch(MainActivity::class.java).use {
            openAccount("Nico Quispe")
            // Nico, a plain user, has no panel entry on the account screen.
            rule.onNodeWithText("Panel de administración").assertDoesNotExist()
        }
        openAdmin("Juan") {
            // "Volver" leads back to the account screen and the panel can be opened again; "Cerrar
            // sesión" inside the panel ends at the phone sign-in screen with no current user.
            rule.onNodeWithContentDescription("Volver").performClick()
            rule.waitForText("Panel de administración")
            rule.onNodeWithText("Panel de administración").performScrollTo().performClick()
            rule.waitForText("Conductores")
            rule.onNodeWithText("Cerrar sesión").performClick()
            rule.waitForText("Continuar con teléfono")
            assertNull(FirebaseAuth.getInstance().currentUser)
        }
    }

    // Reject and delete change nothing until confirmed; deleting one's own account signs out.
    @Test fun cancelledConfirmationsChangeNothingAndDeletingOwnAccountSignsOut() {
        val pepe = person("Pepe", "pending")
        openAdmin("Ciro") {
            click("Rechazar", "Pepe Quispe")
            rule.onNodeWithText("¿Rechazar conductor?").assertExists()
            confirm("Cancelar")
            rule.onNodeWithText("Usuarios").performClick()
            // The admin's own row is labelled with " (tú)" after the name.
            click("Eliminar", "Ciro Quispe (tú)")
            confirm("Cancelar")
            // Lets anything the cancelled dialogs might have triggered settle before the store is
            // checked; Pepe must still be pending and the admin's own document must still exist.
            rule.waitForIdle()
            assertEquals("pending", doc("drivers", pepe).getString("status"))
            val me = FirebaseAuth.getInstance().currentUser!!.uid
            assertEquals(true, doc("users", me).exists())
            click("Eliminar", "Ciro Quispe (tú)")
            // Confirming deletion of one's own account both signs out and removes the users
            // document.
            confirm("Eliminar")
            rule.waitForText("Continuar con teléfono")
            assertNull(FirebaseAuth.getInstance().currentUser)
            assertEquals(false, doc("users", me).exists())
        }
    }
}
