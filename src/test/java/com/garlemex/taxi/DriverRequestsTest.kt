/*
 * Holds shared top-level helpers for driver-side UI tests, plus tests for going online and for the
 * list of open ride requests. Helpers create rides as riders and then sign in a driver last, so
 * the launched MainActivity opens as that driver. Location fixes come from Robolectric's shadow
 * LocationManager, and results are read back from Firestore with blocking gets. Tests mix UI
 * clicks with direct repository calls that play the other party, such as a rider cancelling. They
 * then poll with waitUntil until the screen or the store catches up.
 */
package com.garlemex.taxi

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.auth.UserProfile
import com.garlemex.taxi.driver.DriverOnlineService
import com.garlemex.taxi.repositories.ActiveRideRepository
import com.garlemex.taxi.repositories.RideRequestRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Top-level, like the helpers below, so DriverRideTest in the same package reuses them.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** A rider (own token) asks for a ride from [address] in Lima, as the rider's screen does; returns its id. */
fun riderRequest(token: String, address: String): String = runBlocking {
    signIn(token)
    // Pickup at (-12.05, -77.03) with destination "Larcomar" at (-12.09, -77.04); getOrThrow makes
    // a failed create fail the test instead of yielding an id.
    RideRequestRepository().createRideRequest(-12.05, -77.03, address, -12.09, -77.04, "Larcomar", 6.0, 15.0, 12.5, "economy", "cash")
        .getOrThrow()
}

/** Signs in a driver in driver mode (last, so the app opens as this driver); [online] as saved by the screen. */
fun driverSignIn(token: String, online: Boolean = true): String = runBlocking {
    // commit writes synchronously, so the saved online flag is already on disk when the activity
    // later reads "intu_driver".
    app.getSharedPreferences("intu_driver", 0).edit().putBoolean("online", online).commit()
    // The driver profile is signed in first, and driver mode is then switched on for the returned
    // uid.
    signIn(token, UserProfile("Luis", "Rojas", "01/01/1990", "988777666")).uid.also { AuthRepository().setDriverMode(it, true) }
}

fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * The default fix (-12.046, -77.031) lies close to the riderRequest pickup; the fix is stamped
 * with the current wall and elapsed-realtime clocks.
 */
fun locate(lat: Double = -12.046, lng: Double = -77.031) {
    grantLocation()
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() },
    )
}

/** A new fix a second later, handled before returning. */
fun ComposeTestRule.moveTo(lat: Double, lng: Double = -77.02) {
    // Moving the shadow clock one second before each fix keeps the timestamps increasing, e.g.
    // moveTo(-12.041) then moveTo(-12.042) are one simulated second apart.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    locate(lat, lng)
    // waitForIdle lets the app handle the fix before the caller checks anything.
    waitForIdle()
}

fun doc(collection: String, id: String) = runBlocking { FirebaseFirestore.getInstance().collection(collection).document(id).get().await() }

fun ride(id: String) = doc("ride_requests", id)

/**
 * Looks only at the latest toast, for up to 10 s; if a later toast replaces it before a poll sees
 * it, the wait times out.
 */
fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.toString()?.contains(text) == true }

/**
 * Non-throwing check by substring, e.g. shows("Siguiente:") is true while "Siguiente: Av. Abancay
 * 600" is displayed.
 */
fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/**
 * Exact text match; fails if no node or several nodes carry it.
 */
fun ComposeTestRule.click(text: String) = onNode(hasText(text)).performClick()

/** The [label] button of the request card whose pickup is [address]. */
fun ComposeTestRule.cardButton(label: String, address: String) =
    onNode(hasText(label) and hasParent(hasAnyChild(hasText("Recojo: $address")))).performScrollTo().performClick()

/**
 * Opens as whichever user signed in last.
 */
fun launchDriver() = ActivityScenario.launch(MainActivity::class.java)

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h800dp")
class DriverRequestsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun goesOnlineOnlyWithALocationAndOfflineAgain() {
        val uid = driverSignIn("d6-online", online = false)
        // The permission is granted but no fix exists yet, so the first attempt must show the
        // toast, stay in "Modo conductor" and write no availability document.
        grantLocation()
        val services = shadowOf(app)
        launchDriver().use {
            rule.waitForText("Buscar clientes")
            rule.click("Buscar clientes")
            rule.waitForToast("Ubicación no disponible")
            assertTrue(rule.shows("Modo conductor"))
            assertFalse(doc("drivers_available", uid).exists())

            locate()
            rule.click("Buscar clientes")
            rule.waitForText("Detener búsqueda")
            rule.waitForText("Buscando clientes cerca…")
            assertEquals(GeoPoint(-12.046, -77.031), doc("drivers_available", uid).getGeoPoint("location"))
            assertTrue(app.getSharedPreferences("intu_driver", 0).getBoolean("online", false))
            // Robolectric records started services; DriverOnlineService must be among them once
            // searching begins.
            rule.waitUntil { services.nextStartedService?.component?.className == DriverOnlineService::class.java.name }
            // While searching, the next fix goes to availability
            rule.moveTo(-12.047, -77.032)
            rule.waitUntil(5_000) { doc("drivers_available", uid).getGeoPoint("location") == GeoPoint(-12.047, -77.032) }

            // Drains stopped-service records left from earlier, so the check after the click sees
            // only the stop it causes.
            while (services.nextStoppedService != null) continue
            rule.click("Detener búsqueda")
            rule.waitForText("Buscar clientes")
            rule.waitUntil { services.nextStoppedService?.component?.className == DriverOnlineService::class.java.name }
            // Stopping deletes the availability document and saves online as false.
            assertFalse(doc("drivers_available", uid).exists())
            assertFalse(app.getSharedPreferences("intu_driver", 0).getBoolean("online", true))
        }
    }

    @Test fun listsOnlySearchingRequestsAndHidesDeclinedOnes() {
        val a = riderRequest("d6-list-rider-a", "Jr. Ancash 120")
        riderRequest("d6-list-rider-b", "Jr. Puno 240")
        riderRequest("d6-list-rider-c", "Jr. Cusco 360")
        driverSignIn("d6-list-driver")
        locate()
        launchDriver().use {
            // All three requests are listed because all are still searching.
            rule.waitForText("Recojo: Jr. Cusco 360")
            assertTrue(rule.shows("Recojo: Jr. Ancash 120"))
            // Declining is local to this driver: the Puno card disappears, while the request
            // itself is not changed by this test.
            rule.cardButton("Rechazar", "Jr. Puno 240")
            rule.waitUntil(5_000) { !rule.shows("Jr. Puno 240") }
            // The rider of A cancels: the new list drops A and still hides the declined one
            runBlocking { RideRequestRepository().cancelRideRequest(a).getOrThrow() }
            rule.waitUntil(5_000) { !rule.shows("Jr. Ancash 120") }
            assertFalse(rule.shows("Jr. Puno 240"))
            assertTrue(rule.shows("Recojo: Jr. Cusco 360"))
        }
    }

    // Ride A is accepted through the UI; B is queued only after A is in progress; C is blocked
    // while B is queued and offered again once B is cancelled.
    @Test fun acceptDrawsRouteAndASecondAcceptQueuesWhileInProgress() {
        val a = riderRequest("d6-q-rider-a", "Av. Tacna 500")
        val b = riderRequest("d6-q-rider-b", "Av. Abancay 600")
        val c = riderRequest("d6-q-rider-c", "Av. Colmena 700")
        val uid = driverSignIn("d6-q-driver")
        locate()
        launchDriver().use {
            rule.waitForText("Recojo: Av. Tacna 500")
            rule.cardButton("Aceptar", "Av. Tacna 500")
            rule.waitForText("Viaje en curso")
            // " km · " is part of the route summary, so it marks the route as drawn.
            rule.waitForText(" km · ")
            assertEquals(uid, ride(a).getString("driverId"))
            assertEquals("accepted", ride(a).getString("status"))
            // Until the ride is in progress no other request is offered
            assertFalse(rule.shows("Recojo: Av. Abancay 600"))

            // Moves A to in_progress from outside the UI, after which new requests are listed
            // again.
            runBlocking { ActiveRideRepository().advanceRide(a, "in_progress").getOrThrow() }
            rule.waitForText("Recojo: Av. Abancay 600")
            rule.cardButton("Aceptar", "Av. Abancay 600")
            rule.waitForToast("Siguiente viaje aceptado")
            rule.waitForText("Siguiente: Av. Abancay 600")
            // The queued ride is flagged driverOnOtherTrip in its document.
            assertTrue(ride(b).getBoolean("driverOnOtherTrip")!!)
            // One ride queued: no more requests
            rule.waitUntil(5_000) { !rule.shows("Recojo: Av. Colmena 700") }

            // The queued rider cancels
            runBlocking { RideRequestRepository().cancelRideRequest(b).getOrThrow() }
            rule.waitForToast("El pasajero del siguiente viaje canceló")
            rule.waitForText("Recojo: Av. Colmena 700")
            assertFalse(rule.shows("Siguiente:"))

            // The driver drops the queued ride: it goes back to searching
            rule.cardButton("Aceptar", "Av. Colmena 700")
            rule.waitForText("Siguiente: Av. Colmena 700")
            // "Cancelar" here drops only the queued ride, not the current one.
            rule.click("Cancelar")
            rule.waitForToast("Siguiente viaje cancelado")
            rule.waitUntil(5_000) { !rule.shows("Siguiente:") }
            // C returns to searching with driverId cleared, while A stays in progress.
            assertEquals("searching", ride(c).getString("status"))
            assertEquals(null, ride(c).getString("driverId"))
            assertEquals("in_progress", ride(a).getString("status"))
        }
    }
}
