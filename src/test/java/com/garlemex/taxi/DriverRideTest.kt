/*
 * Drives a driver through whole rides: arrival, PIN check, finishing, rating, queued rides,
 * cancellations, restart and location sending. Some tests seed the rides with take, which calls
 * the same repositories the screen uses, before launching. The app must then rebuild its state
 * from the store. Others act only through the UI. Tests reuse the top-level helpers of
 * DriverRequestsTest and read DriverSession's shared fields.
 */
package com.garlemex.taxi

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.driver.DriverOnlineService
import com.garlemex.taxi.driver.DriverSession
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.garlemex.taxi.repositories.RideRequestRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The signed-in driver accepts [id] through the repository the request card uses, then moves it to [status]. */
fun take(id: String, status: String = "accepted") = runBlocking {
    // Accepts first; for any other status it calls advanceRide once, e.g. take(c, "completed")
    // goes from accepted straight to completed.
    DriverRideRequestRepository().acceptRideRequest(id).getOrThrow()
    if (status != "accepted") ActiveRideRepository().advanceRide(id, status).getOrThrow()
}

/**
 * Blocking read of the ride document's status field.
 */
fun status(id: String) = ride(id).getString("status")

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp")
class DriverRideTest {
    @get:Rule val rule = createEmptyComposeRule()

    // Types into the only text field, then presses the dialog's own start button, not the "Iniciar
    // viaje" button on the screen behind.
    private fun enterPin(pin: String) {
        rule.onNode(hasSetTextAction()).performTextInput(pin)
        rule.onNode(hasText("Iniciar viaje") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun runsARideToTheEndAndMovesToTheQueuedOne() {
        val a = riderRequest("d7-run-rider-a", "Av. Brasil 100")
        val b = riderRequest("d7-run-rider-b", "Av. Salaverry 200")
        // The PIN is read from the ride document right after the rider creates it.
        val pin = ride(a).getString("pin")!!
        driverSignIn("d7-run-driver")
        locate()
        launchDriver().use {
            rule.waitForText("Recojo: Av. Brasil 100")
            rule.cardButton("Aceptar", "Av. Brasil 100")
            rule.waitForText("Llegué")
            rule.click("Llegué")
            rule.waitForToast("Llegada confirmada")
            assertEquals("arrived", status(a))

            rule.click("Iniciar viaje")
            // The wrong PIN always differs from the real one: "1111" when the real PIN is "0000",
            // otherwise "0000".
            enterPin(if (pin == "0000") "1111" else "0000")
            rule.waitForText("PIN incorrecto. Te quedan 2 intentos.")
            // Right after a wrong entry the dialog's start button is disabled.
            rule.onNode(hasText("Iniciar viaje") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
            enterPin(pin)
            rule.waitForText("Rumbo al destino")
            assertEquals("in_progress", status(a))

            // Accepting B while A is in progress queues B as the next ride.
            rule.cardButton("Aceptar", "Av. Salaverry 200")
            rule.waitForText("Siguiente: Av. Salaverry 200")
            rule.click("Finalizar viaje")
            rule.waitForToast("Pago confirmado. Ahora ve por tu siguiente pasajero")
            assertEquals("completed", status(a))
            rule.waitForText("Califica a tu pasajero")
            rule.onNode(hasContentDescription("4 estrellas")).performClick()
            rule.waitForToast("¡Gracias por calificar!")
            // Four stars are stored as the long 4 in ratingByDriver.
            assertEquals(4L, ride(a).getLong("ratingByDriver"))

            // After rating, queued B becomes the current pickup with a route, and its
            // driverOnOtherTrip flag is cleared.
            rule.waitForText("Recoge a Ana Pérez")
            rule.waitForText("Av. Salaverry 200")
            rule.waitForText(" km · ")
            assertFalse(rule.shows("Siguiente:"))
            assertFalse(ride(b).getBoolean("driverOnOtherTrip")!!)
        }
        // Restart: the open ride comes back
        launchDriver().use {
            rule.waitForText("Llegué")
            assertTrue(rule.shows("Av. Salaverry 200"))
        }
    }

    @Test fun wrongPinsCountDownThenBlockTheStart() {
        val a = riderRequest("d7-pin-rider", "Av. Grau 300")
        val pin = ride(a).getString("pin")!!
        val wrong = if (pin == "0000") "1111" else "0000"
        driverSignIn("d7-pin-driver")
        // The ride is already at arrived before launch, so the screen opens at the start step.
        take(a, "arrived")
        locate()
        launchDriver().use {
            rule.waitForText("Iniciar viaje")
            rule.click("Iniciar viaje")
            enterPin(wrong)
            rule.waitForText("Te quedan 2 intentos.")
            enterPin(wrong)
            rule.waitForText("PIN incorrecto. Te queda 1 intento.")
            enterPin(wrong)
            rule.waitForText("PIN bloqueado por demasiados intentos.")
            // After three misses even the correct PIN is refused and the status stays arrived.
            enterPin(pin)
            rule.waitForText("PIN bloqueado por demasiados intentos.")
            assertEquals("arrived", status(a))
            rule.onNode(hasText("Cancelar") and hasAnyAncestor(isDialog())).performClick()
            rule.waitUntil(5_000) { !rule.shows("PIN del pasajero") }
        }
    }

    @Test fun driverCancelHandsOverToTheQueuedRideAndRiderCancelClearsIt() {
        val a = riderRequest("d7-cancel-rider-a", "Av. Bolivia 400")
        val b = riderRequest("d7-cancel-rider-b", "Av. Iquitos 500")
        driverSignIn("d7-cancel-driver")
        // A is in progress and B is queued before the app starts.
        take(a, "in_progress")
        take(b)
        locate()
        launchDriver().use {
            rule.waitForText("Siguiente: Av. Iquitos 500")
            // Cancelling the current ride puts A back to searching and makes B the current pickup.
            rule.click("Cancelar viaje")
            rule.waitForToast("Viaje cancelado")
            rule.waitForText("Recoge a Ana Pérez")
            assertFalse(rule.shows("Siguiente:"))
            assertEquals("searching", status(a))

            // B's rider cancels, leaving the driver with no ride and searching again.
            runBlocking { RideRequestRepository().cancelRideRequest(b).getOrThrow() }
            rule.waitForToast("El pasajero canceló el viaje")
            rule.waitForText("Buscando clientes cerca…")
            assertFalse(rule.shows("Cancelar viaje"))
        }
    }

    @Test fun restoresTheInProgressRideFirstAndQueuesTheOther() {
        val a = riderRequest("d7-resume-rider-a", "Av. Petit Thouars 600")
        val b = riderRequest("d7-resume-rider-b", "Av. Arenales 700")
        val c = riderRequest("d7-resume-rider-c", "Av. Angamos 800")
        driverSignIn("d7-resume-driver")
        // A completed ride is not restored; B, in progress, is restored first even though A was
        // accepted before it, and A is shown as next.
        take(c, "completed")
        take(a)
        take(b, "in_progress")
        launchDriver().use {
            rule.waitForText("Rumbo al destino")
            rule.waitForText("Siguiente: Av. Petit Thouars 600")
            assertEquals(b, DriverSession.activeRideId)
            assertFalse(rule.shows("Av. Angamos 800"))
        }
    }

    @Test fun sendsTheLocationToTheRideEveryTwoSecondsAndFromTheService() {
        val a = riderRequest("d7-loc-rider", "Av. Javier Prado 900")
        driverSignIn("d7-loc-driver", online = false)
        take(a)
        locate()
        // Reads only the latitude last written to the ride's driverLocation.
        fun sent() = ride(a).getGeoPoint("driverLocation")?.latitude
        launchDriver().use {
            rule.waitForText("Llegué")
            // True while the activity is shown and false once the scenario closes.
            assertTrue(DriverSession.appInForeground)
            rule.moveTo(-12.041)
            rule.waitUntil(5_000) { sent() == -12.041 }
            rule.moveTo(-12.042)
            // -12.042 came one simulated second after the sent -12.041, so the screen did not send
            // it.
            assertEquals(-12.041, sent())
            // Two real seconds pass before the next fix, which is then sent.
            Thread.sleep(2_000)
            rule.moveTo(-12.043)
            rule.waitUntil(5_000) { sent() == -12.043 }
            // Within the screen's 2 s, only the running service sends this one
            val service = Robolectric.buildService(DriverOnlineService::class.java).create()
            rule.moveTo(-12.044)
            rule.waitUntil(5_000) { sent() == -12.044 }
            service.destroy()
        }
        assertFalse(DriverSession.appInForeground)
    }
}
