/*
 * UI tests of the Viajes tab for riders and drivers. Each test first builds rides through the
 * app's repositories, switching the signed-in user between rider and driver as each step needs. It
 * then launches MainActivity, opens Viajes and checks list texts, earnings, ratings, archive,
 * delete and retry after a load error. Firestore documents are read directly to confirm that each
 * UI action reached storage.
 */
package com.garlemex.taxi

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.DriverRideRequestRepository
import com.garlemex.taxi.repositories.RideHistoryRepository
import com.garlemex.taxi.repositories.RideRequestRepository
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class TripsTest {
    @get:Rule val rule = createEmptyComposeRule()

    // A ride made as the app makes it: the rider asks, the driver accepts and finishes it (or the rider cancels).
    private fun ride(rider: String, driver: String, from: String, fare: Double = 8.5, cancel: Boolean = false) = runBlocking {
        signIn(rider)
        // Only the origin address and the fare vary between rides, and the tests find a ride's
        // card by "Desde: " plus that origin.
        val id = RideRequestRepository().createRideRequest(-12.05, -77.03, from, -12.06, -77.04, "Parque Kennedy", 2.0, 6.0, fare, "moto", "cash").getOrThrow()
        signIn(driver)
        DriverRideRequestRepository().acceptRideRequest(id).getOrThrow()
        // Cancelling runs as the rider, so the rider signs in again. Otherwise the driver, still
        // signed in, moves the ride through arrived, in_progress and completed in that order.
        if (cancel) signIn(rider).also { RideRequestRepository().cancelRideRequest(id).getOrThrow() }
        else for (s in listOf("arrived", "in_progress", "completed")) ActiveRideRepository().advanceRide(id, s).getOrThrow()
        // Returns the ride document id. The driver is left signed in, or the rider after a cancel,
        // so callers sign in again before acting as anyone else.
        id
    }

    /**
     * Reads the ride straight from the ride_requests collection, outside the UI, so tests can
     * confirm what a click wrote.
     */
    private fun doc(id: String) = runBlocking { FirebaseFirestore.getInstance().collection("ride_requests").document(id).get().await() }

    /**
     * Signs in as user and, if asked, turns on driver mode for that uid, then opens the Viajes tab
     * and runs check. The activity is closed when check returns or throws.
     */
    private fun openTrips(user: String, driver: Boolean = false, check: () -> Unit) {
        val uid = signIn(user).uid
        if (driver) runBlocking { AuthRepository().setDriverMode(uid, true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Viajes")
            rule.onNodeWithText("Viajes").performClick()
            check()
        }
    }

    /**
     * Clicks only the button whose siblings include the ride's origin line, so the right card is
     * hit when several cards show the same label.
     */
    private fun click(label: String, from: String) =
        rule.onNode(hasText(label) and hasAnySibling(hasText("Desde: $from"))).performClick()

    /**
     * The ride is made after the empty state is already on screen, so only Actualizar can bring it
     * in. ride leaves the driver signed in, hence the rider's signIn before the click.
     */
    @Test fun riderHistoryGoesFromEmptyStateToRidesOnActualizar() = openTrips("trips-r1") {
        rule.waitForText("Aún no tienes viajes")
        ride("trips-r1", "trips-d1", "Jr. Huallaga 120")
        signIn("trips-r1")
        rule.onNodeWithText("Actualizar").performClick()
        rule.waitForText("Desde: Jr. Huallaga 120")
        rule.onNodeWithText("Mis viajes").assertExists()
        rule.onNodeWithText("Pagado: S/ 8.50").assertExists()
    }

    /**
     * Earnings add the two completed fares, 8.5 + 10.0 = 18.50, and leave out the cancelled 7.0
     * ride, which still shows in the list. One rating of 4 gives "★ 4.0 (1 calificaciones)".
     */
    @Test fun driverSeesEarningsOfCompletedRidesAndRating() {
        val rated = ride("trips-r2", "trips-d2", "Av. Abancay 300")
        ride("trips-r2", "trips-d2", "Jr. Ica 410", 10.0)
        ride("trips-r2", "trips-d2", "Jr. Lampa 50", 7.0, cancel = true)
        signIn("trips-r2")
        runBlocking { RideHistoryRepository().rate(rated, 4) }
        openTrips("trips-d2", driver = true) {
            rule.waitForText("Mis servicios")
            rule.waitForText("Desde: Jr. Lampa 50")
            rule.onNodeWithText("S/ 18.50").assertExists()
            rule.onNodeWithText("2 servicios completados").assertExists()
            rule.onNodeWithText("★ 4.0 (1 calificaciones)").assertExists()
        }
    }

    /**
     * Once the 5-star tap is stored, a reload must no longer offer a rating for this ride.
     */
    @Test fun finishedRideIsRatedOnce() {
        val id = ride("trips-r3", "trips-d3", "Jr. Cusco 77")
        openTrips("trips-r3") {
            rule.waitForText("Califica este viaje")
            rule.onNodeWithContentDescription("5 estrellas").performClick()
            rule.waitUntil { doc(id).getLong("ratingByPassenger") == 5L }
            rule.onNodeWithText("Actualizar").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("Califica este viaje").assertDoesNotExist()
        }
    }

    // Only a completed ride is offered, and the other side's rating does not count as mine.
    @Test fun ratingIsOfferedOnlyForCompletedRidesNotRatedByMe() {
        val id = ride("trips-r5", "trips-d5", "Jr. Puno 8")
        // This rate call runs as the driver, who is still signed in after ride, so it sets
        // ratingByDriver to 3 and not the passenger's rating.
        runBlocking { RideHistoryRepository().rate(id, 3) }
        ride("trips-r5", "trips-d5", "Jr. Tacna 9", cancel = true)
        openTrips("trips-r5") {
            rule.waitForText("Desde: Jr. Tacna 9")
            // Exactly one prompt, for the completed ride that only the driver rated; the cancelled
            // ride gets none.
            assertEquals(1, rule.onAllNodesWithText("Califica este viaje").fetchSemanticsNodes().size)
            rule.onNodeWithContentDescription("2 estrellas").performClick()
            rule.waitUntil { doc(id).getLong("ratingByPassenger") == 2L }
            assertEquals(3L, doc(id).getLong("ratingByDriver"))
        }
    }

    /**
     * Archiving hides a ride from the rider only, so the driver's history still returns it.
     * Deleting removes the document, which leaves the rider with the empty state.
     */
    @Test fun archiveHidesRideForMeOnlyAndDeleteRemovesIt() {
        val kept = ride("trips-r4", "trips-d4", "Jr. Junín 5")
        val gone = ride("trips-r4", "trips-d4", "Jr. Ucayali 9")
        openTrips("trips-r4") {
            rule.waitForText("Desde: Jr. Ucayali 9")
            click("Archivar", "Jr. Junín 5")
            rule.waitUntil { doc(kept).getBoolean("archivedByPassenger") == true }
            click("Eliminar", "Jr. Ucayali 9")
            rule.waitUntil { !doc(gone).exists() }
            rule.waitForText("Aún no tienes viajes")
            val driverUid = doc(kept).getString("driverId")!!
            // The driver's history, read by the driver's uid, still lists the archived ride and
            // not the deleted one.
            assertEquals(listOf(kept), runBlocking { RideHistoryRepository().getHistory(driverUid, true) }.map { it.id })
        }
    }

    @Test fun loadErrorOffersReintentarWhichReloads() {
        val id = ride("trips-r9", "trips-d9", "Av. Arequipa 100")
        val rides = FirebaseFirestore.getInstance().collection("ride_requests")
        // A stored address that is not text makes the history load fail.
        rides.document(id).update(mapOf("originAddress" to 7))
        openTrips("trips-r9") {
            rule.waitForText("Reintentar")
            // The field is repaired while the error is on screen, so the ride showing up proves
            // that Reintentar loads again.
            rides.document(id).update(mapOf("originAddress" to "Av. Arequipa 100"))
            rule.onNodeWithText("Reintentar").performClick()
            rule.waitForText("Desde: Av. Arequipa 100")
        }
    }
}
