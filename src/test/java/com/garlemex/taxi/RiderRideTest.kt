/*
 * Drives the rider's ride flow end to end under Robolectric and checks both the Compose screens
 * and the matching document in the "ride_requests" Firestore collection. The rider requests a ride
 * from the options card. The driver's actions (accepting, posting a location, letting the ride go)
 * run through the repositories inside asDriver, which signs in a second user and must sign the
 * rider back in before the UI is checked again. Later ride stages are written directly with
 * ActiveRideRepository.advanceRide. The last test calls requestRide and cancelCurrentRide directly
 * with hand-made state holders, to check fare rounding and that failed calls leave that state as
 * it was.
 */
package com.garlemex.taxi

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.DriverProfile
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.garlemex.taxi.repositories.RideRequestRepository
import com.garlemex.taxi.ui.screens.cancelCurrentRide
import com.garlemex.taxi.ui.screens.requestRide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.mapbox.geojson.Point
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The fixed 360×760 dp screen keeps the pixel checks of the camera framing against the card's
 * bounds reproducible.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp")
class RiderRideTest {
    /**
     * The empty rule launches no activity itself: each test starts MainActivity through
     * launchRider and then finds its Compose content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val rides = FirebaseFirestore.getInstance().collection("ride_requests")

    /**
     * Task.result is read without awaiting, so it throws unless the fetch has already completed.
     */
    private fun ride(id: String): DocumentSnapshot = rides.document(id).get().result

    // Requests a ride from the options card; returns its id once the search indicator shows.
    private fun request(): String {
        rule.onNodeWithText("Solicitar viaje").performClick()
        rule.waitForText("Escaneando área")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // single() asserts that this rider has exactly one request in "searching"; a second one
        // left under the same uid would make it throw.
        return rides.whereEqualTo("userId", uid).whereEqualTo("status", "searching").get().result.documents.single().id
    }

    // Runs the driver's side signed in as the driver, then signs the rider back in.
    private fun asDriver(rider: String, block: suspend (String) -> Unit) {
        // The driver's token is derived from the rider's, so each test gets its own driver. Its
        // profile supplies the "Luis Quispe" name and the 987654321 number the rider screen later
        // shows.
        val driver = signIn("driver-of-$rider", UserProfile("Luis", "Quispe", "01/01/1990", "987654321"))
        runBlocking { block(driver.uid) }
        // runBlocking has returned by now, so every driver write is done before the rider's
        // session is restored with the token the test launched with.
        signIn(rider, null)
    }

    /**
     * The one-byte photo makes "Foto del conductor" appear, and the vehicle fields come back as
     * "Mototaxi Bajaj RE · ABC-123". getOrThrow turns a failed accept into a test failure, and the
     * posted location (-12.06, -77.04) is the driver point the camera check later looks for.
     */
    private fun accept(rider: String, id: String) = asDriver(rider) { uid ->
        val photo = File.createTempFile("luis", ".jpg").apply { writeBytes(byteArrayOf(1)) }
        AuthRepository().uploadProfilePhoto(ApplicationProvider.getApplicationContext(), Uri.fromFile(photo))
        AuthRepository().saveDriverProfile(uid, DriverProfile(vehicleBrand = "Bajaj", vehicleModel = "RE", licensePlate = "ABC-123"))
        DriverRideRequestRepository().acceptRideRequest(id).getOrThrow()
        ActiveRideRepository().updateDriverLocation(id, GeoPoint(-12.06, -77.04))
    }

    /**
     * With autoAdvance off, waitUntil alone would never move the clock. Each poll steps one frame
     * and then counts matching nodes, giving up after 10 s.
     */
    private fun waitFrames(text: String) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithTextCount(text) > 0 }

    /**
     * Only the latest toast is compared, so an earlier toast with other text does not satisfy the
     * wait.
     */
    private fun waitForToast(text: String) = rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }

    @Test fun requestSendsTheChoicesAndCancellingTheSearchResets() {
        rule.launchRider("rider-request").use {
            rule.openRideOptions()
            rule.onNodeWithText("espera y ahorra").performClick()
            // Its dashed route animates without end, so Compose is never idle on a running test clock: frames go by hand.
            rule.mainClock.autoAdvance = false
            rule.onNodeWithText("Solicitar viaje").performClick()
            waitFrames("Buscando conductor")
            // The query filters on userId only, because this rider has made just this one request.
            val doc = rides.whereEqualTo("userId", FirebaseAuth.getInstance().currentUser!!.uid).get().result.documents.single()
            // No payment method was picked, so cash is stored. Origin and destination are both the
            // plaza under the rider, so the fare is the 4.0 floor.
            assertEquals(
                listOf("espera y ahorra", "cash", 4.0, "Plaza de Armas de Lima, Cercado de Lima, Lima, Perú", "searching"),
                listOf("rideType", "paymentMethod", "price", "originAddress", "status").map { doc.get(it) }
            )
            rule.onNodeWithText("Cancelar viaje").performClick()
            waitForToast("Viaje cancelado")
            // The greeting shows that the screen has returned to its home state after the cancel.
            waitFrames("¡Hola, Ana!")
            assertEquals("cancelled", ride(doc.id).getString("status"))
        }
    }

    @Test fun acceptedRideShowsDriverAndPinAndIsCancelledThroughTheDialog() {
        rule.launchRider("rider-follow").use { app ->
            rule.openRideOptions()
            rule.onNodeWithText("Yape / Plin").performClick()
            // Yape is chosen so that the driver's phone number appears in the payment line.
            val id = request()
            accept("rider-follow", id)
            rule.waitForText("Tu mototaxi está en camino")
            // The pin is read from the ride document, so the screen must show the value generated
            // for this very ride.
            for (t in listOf(ride(id).getString("pin")!!, "Luis Quispe", "Mototaxi Bajaj RE · ABC-123", "Total: S/ 4.00",
                "Pago por Yape al conductor: 987654321")) rule.onNodeWithText(t).assertExists()
            rule.onNodeWithContentDescription("Foto del conductor").assertExists()
            // The camera frames the driver and the pickup above the card.
            val top = rule.onNodeWithText("Tu mototaxi está en camino").fetchSemanticsNode().boundsInRoot.top
            val map = app.mapView().mapboxMap
            // The camera animates, so the test polls until both the driver (-77.04, -12.06) and
            // the pickup at the rider's fix lie between the top of the map and the card.
            rule.waitUntil(10_000) {
                listOf(Point.fromLngLat(-77.04, -12.06), Point.fromLngLat(-77.03, -12.045)).all { map.pixelForCoordinate(it).y in 0.0..top.toDouble() }
            }

            // The driver lets the ride go: the rider is told and searching starts again.
            asDriver("rider-follow") { ActiveRideRepository().cancelRide(id).getOrThrow() }
            // The same document goes back to searching, which is why accept can be called again on
            // the same id.
            rule.waitForText("Escaneando área")
            waitForToast("Tu conductor no podrá llegar. Buscando otro conductor…")
            accept("rider-follow", id)
            rule.waitForText("Tu mototaxi está en camino")

            rule.onNodeWithText("Cancelar viaje").performClick()
            // Answering "No" must close the dialog and keep the ride; the status is read only
            // after the dialog has gone.
            rule.onNodeWithText("No").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithTextCount("¿Cancelar viaje?") == 0 }
            assertEquals("accepted", ride(id).getString("status"))
            rule.onNodeWithText("Cancelar viaje").performClick()
            rule.onNodeWithText("Sí, cancelar").performClick()
            waitForToast("Viaje cancelado")
            rule.waitForText("¡Hola, Ana!")
            assertEquals("cancelled", ride(id).getString("status"))
        }
    }

    @Test fun pinShowsOnlyBeforeBoardingAndACompletedRideIsRatedOnce() {
        rule.launchRider("rider-finish").use {
            rule.openRideOptions()
            val id = request()
            val pin = ride(id).getString("pin")!!
            accept("rider-finish", id)
            rule.waitForText(pin)
            // advanceRide is called without asDriver, so the status is written under the rider's
            // session.
            runBlocking { ActiveRideRepository().advanceRide(id, "arrived") }
            rule.waitForText("Tu conductor llegó")
            rule.onNodeWithText(pin).assertExists()
            runBlocking { ActiveRideRepository().advanceRide(id, "in_progress") }
            rule.waitForText("Viaje en curso")
            // Once the ride is in progress the pin and the cancel button are both gone.
            assertEquals(0, rule.onAllNodesWithTextCount(pin))
            assertEquals(0, rule.onAllNodesWithTextCount("Cancelar viaje"))
            runBlocking { ActiveRideRepository().advanceRide(id, "completed") }
            rule.waitForText("Viaje finalizado")
            rule.onNodeWithContentDescription("4 estrellas").performClick()
            waitForToast("¡Gracias por calificar!")
            // The 5-star click after the thank-you toast must not overwrite the first rating, so
            // the stored value stays 4.
            rule.onNodeWithContentDescription("5 estrellas").performClick()
            rule.waitForIdle()
            assertEquals(4L, ride(id).getLong("ratingByPassenger"))
            rule.onNodeWithText("Pedir otro viaje").performClick()
            rule.waitForText("¡Hola, Ana!")
        }
    }

    @Test fun priceIsRoundedAndFailedRequestOrCancelKeepTheState() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val price = mutableStateOf(0.0)
        val searching = mutableStateOf(false)
        val rideId = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        // Origin and destination are fixed and distance and duration vary. Price, rideId,
        // searching and error are the holders the test inspects afterwards; the rest are fresh
        // throwaway states.
        fun send(meters: Double, seconds: Double) = runBlocking {
            requestRide(context, OkHttpClient(), "tk", Point.fromLngLat(-77.03, -12.045), Point.fromLngLat(-77.03, -12.1),
                meters, seconds, RideRequestRepository(), "Intu", mutableStateOf(""), mutableStateOf(""), price,
                mutableStateOf("cash"), rideId, searching, mutableStateOf(true), error)
        }
        // Signing out first ensures the "rider-rules" account is the one making the requests.
        FirebaseAuth.getInstance().signOut()
        signIn("rider-rules")
        // 2.5 + 6 km + 0.1 · 1.6 min = 8.66 → 8.7; 2.5 + 1 km + 0.1 · 2 min = 3.7 → at least 4.0
        send(6000.0, 96.0)
        // The delta of 0.0 requires the stored price to be exactly the rounded 8.7.
        assertEquals(8.7, ride(rideId.value!!).getDouble("price")!!, 0.0)
        send(1000.0, 120.0)
        assertEquals(4.0 to true, price.value to searching.value)

        FirebaseAuth.getInstance().signOut()
        // The state is reset so the next assertion shows that a failed request leaves searching
        // false and rideId null.
        searching.value = false
        rideId.value = null
        send(1000.0, 120.0)
        assertEquals(Triple("Error: No hay sesión iniciada", false, null), Triple(error.value, searching.value, rideId.value))

        // An id with no document makes the cancel fail, and the state is set as if a search were
        // running.
        rideId.value = "no-such-ride"
        searching.value = true
        val cancelling = mutableStateOf(false)
        runBlocking {
            cancelCurrentRide(this, RideRequestRepository(), context, searching, rideId, mutableStateOf(null),
                mutableStateOf(null), mutableStateOf("Plaza"), mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(null),
                mutableStateOf(null), mutableStateOf(emptyList()), cancelling)
        }
        assertEquals("No se pudo cancelar. Revisa tu conexión e intenta de nuevo.", ShadowToast.getTextOfLatestToast())
        // After the failure the ride id and searching stay as they were, and cancelling is back to
        // false.
        assertEquals(Triple("no-such-ride", true, false), Triple(rideId.value, searching.value, cancelling.value))
    }
}

/**
 * Counts nodes whose text is exactly the given value, so absence can be asserted as 0 without a
 * failing lookup.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
