/*
 * Tests the rider's destination search, the map pin for destination and pickup, the fare display
 * and the geocoding request, and holds helpers that RiderRideTest also uses. launchRider signs in,
 * grants fine location, feeds a simulated GPS fix and launches MainActivity, then waits until the
 * camera sits on that fix. The pin and pixel checks start from that position. The map is reached
 * by searching the activity's view tree for its MapView. The last test calls the search functions
 * directly on the main looper, with an OkHttp client whose interceptor returns canned answers and
 * records the requested URL.
 */
package com.garlemex.taxi

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlemex.taxi.ui.screens.GeocodeSuggestion
import com.garlemex.taxi.ui.screens.readableAddress
import com.garlemex.taxi.ui.screens.runPinSearch
import com.garlemex.taxi.ui.screens.searchDebounceEffect
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Signs in a rider (unique [token]) standing just north of Plaza de Armas, Lima, opens the app and waits for the map there. */
internal fun ComposeTestRule.launchRider(token: String): ActivityScenario<MainActivity> {
    // Signing out first keeps a user left by an earlier test from carrying over.
    FirebaseAuth.getInstance().signOut()
    signIn(token)
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Permission is granted before launch, so the activity finds it already held at start.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply { latitude = -12.045; longitude = -77.03; time = System.currentTimeMillis() }
    )
    return ActivityScenario.launch(MainActivity::class.java).also { scenario ->
        waitForText("¡Hola, Ana!")
        // The exact Point comparison waits until the camera has finished moving onto the simulated
        // fix (-77.03, -12.045).
        waitUntil(10_000) { scenario.mapView().mapboxMap.cameraState.center == Point.fromLngLat(-77.03, -12.045) }
    }
}

/** The pin on the map under the user's position, confirmed: the ride-options card opens. */
internal fun ComposeTestRule.openRideOptions() {
    onNodeWithText("Elegir destino en el mapa").performClick()
    // The destination is confirmed only after the reverse-geocoded address has appeared, so the
    // confirmed destination carries that address.
    waitForText("Plaza de Armas de Lima, Cercado")
    onNodeWithText("Confirmar destino").performClick()
    waitForText("Solicitar viaje")
}

internal fun ActivityScenario<MainActivity>.mapView(): MapView {
    // Depth-first search that returns the first MapView found, or null when a branch has none.
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
    var map: MapView? = null
    // onActivity runs the block before returning, so map is set by the next line; !! fails the
    // test if no MapView exists.
    onActivity { map = find(it.window.decorView) }
    return map!!
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h760dp")
class RiderSearchTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Finds an editable field by part of its current contents, which changes as the test types.
     */
    private fun editText(text: String) = rule.onNode(hasSetTextAction() and hasText(text, substring = true))

    // Drags the map [px] up. Compose's injected touches have no pressure, which the gesture detector drops: the
    // events go to the map itself.
    private fun dragMapUp(app: ActivityScenario<MainActivity>, px: Int) = app.onActivity {
        val t = SystemClock.uptimeMillis()
        // Eleven events 20 ms apart move y from 700 to 700 − px. For px = 400 each step moves 40
        // px and the gesture ends at y = 300.
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            app.mapView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, 180f, 700f - i * px / 10f, 0))
        }
    }

    // The point under the pin's tip, half the 48dp pin below the map centre.
    private fun pinTip(app: ActivityScenario<MainActivity>): Point {
        val view = app.mapView()
        val c = view.mapboxMap.pixelForCoordinate(view.mapboxMap.cameraState.center)
        // Screen y grows downward, so adding 24 dp (converted by the display density) reaches the
        // tip below the centre.
        return view.mapboxMap.coordinateForPixel(ScreenCoordinate(c.x, c.y + 24 * view.resources.displayMetrics.density))
    }

    @Test fun searchPicksPlaceRouteClearsTheButtonsAndPinPicksThePickup() {
        rule.launchRider("rider-search").use { app ->
            rule.onNode(hasSetTextAction()).performTextInput("Larcomar")
            rule.waitForText("Miraflores, Lima")
            editText("Larcomar").performTextReplacement("L")
            // Shortening the query to "L" must clear the suggestions before the full query is
            // typed again.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("610 Larcomar")).fetchSemanticsNodes().isEmpty() }
            editText("L").performTextReplacement("Larcomar")
            // The suggestion title joins the feature's address number and name, giving "610
            // Larcomar".
            rule.waitForText("610 Larcomar")
            rule.onNodeWithText("610 Larcomar").performClick()
            rule.waitForText("Larcomar, Miraflores, Lima, Perú")
            val center = app.mapView().mapboxMap.cameraState.center
            // Picking a suggestion moves the camera exactly onto the feature's centre.
            assertEquals(listOf(-77.0297, -12.1318), listOf(center.longitude(), center.latitude()))

            rule.onNodeWithText("Confirmar destino").performClick()
            // Server route ≈ 9.74 km, 1217 s: 2.5 + 9.74 + 0.1 · 20.3 min = 14.27 → 14.3
            rule.waitForText("S/ 14.30")
            rule.waitForText("20 min")
            rule.waitForIdle()
            // Both the rider's point and the destination must fall between the bottom of the
            // pickup button and the top of the card.
            val cardTop = rule.onNodeWithText("Elige tu viaje").fetchSemanticsNode().boundsInRoot.top
            val buttonBottom = rule.onNodeWithText("Elegir punto de recojo").fetchSemanticsNode().boundsInRoot.bottom
            val map = app.mapView().mapboxMap
            for (p in listOf(Point.fromLngLat(-77.03, -12.045), Point.fromLngLat(-77.0297, -12.1318))) {
                assertTrue(map.pixelForCoordinate(p).y in buttonBottom.toDouble()..cardTop.toDouble())
            }

            // The pin opens under the rider; 400 px up at street zoom (~750 m south) puts Plaza San Martín nearest.
            rule.onNodeWithText("Elegir punto de recojo").performClick()
            rule.waitForText("Plaza de Armas de Lima, Cercado de Lima, Lima, Perú")
            // Right after opening, the pin tip lies on the rider's fix to within 1e-9.
            pinTip(app).let { assertArrayEquals(doubleArrayOf(-77.03, -12.045), doubleArrayOf(it.longitude(), it.latitude()), 1e-9) }
            dragMapUp(app, 400)
            rule.waitForText("Plaza San Martín, Cercado de Lima, Lima, Perú")
            // The coordinate under the pin tip after the drag is what must be stored as the
            // request's origin.
            val pickup = pinTip(app)
            rule.onNodeWithText("Confirmar punto de recojo").performClick()
            rule.waitForText("Cambiar punto de recojo")
            // Server route from the pickup ≈ 8.99 km, 1124 s: 2.5 + 8.99 + 0.1 · 18.7 min = 13.37 → 13.4
            rule.waitForText("S/ 13.40")
            // Backing out of the pin leaves the pickup as it was.
            rule.onNodeWithText("Cambiar punto de recojo").performClick()
            rule.waitForText("Plaza San Martín, Cercado de Lima, Lima, Perú")
            // Backing out to the options card keeps the confirmed Plaza San Martín pickup for the
            // request.
            rule.onNodeWithText("←").performClick()
            rule.onNodeWithText("Solicitar viaje").performClick()
            val rides = FirebaseFirestore.getInstance().collection("ride_requests")
            // The test waits until the document exists, then single() asserts that only one was
            // written.
            rule.waitUntil(10_000) { rides.whereEqualTo("userId", FirebaseAuth.getInstance().currentUser!!.uid).get().result.documents.isNotEmpty() }
            val doc = rides.whereEqualTo("userId", FirebaseAuth.getInstance().currentUser!!.uid).get().result.documents.single()
            // GeoPoint takes latitude first, the reverse of Mapbox's Point.
            assertEquals(
                listOf(GeoPoint(pickup.latitude(), pickup.longitude()), "Plaza San Martín, Cercado de Lima, Lima, Perú", 13.4),
                listOf("origin", "originAddress", "price").map { doc.get(it) }
            )
        }
    }

    @Test fun pinTakesThePointUnderItsTipAndPinSearchMovesIt() {
        rule.launchRider("rider-pin").use { app ->
            rule.onNodeWithText("Elegir destino en el mapa").performClick()
            rule.waitForText("Plaza de Armas de Lima, Cercado de Lima, Lima, Perú")
            // Dragging the map 200 px up (~930 m south) puts Plaza San Martín nearest to the pin.
            dragMapUp(app, 200)
            rule.waitForText("Plaza San Martín, Cercado de Lima, Lima, Perú")

            // Typing over the pin's address field starts a pin search.
            editText("Plaza San Martín").performTextReplacement("Kennedy")
            rule.waitForText("Parque Kennedy")
            rule.onNodeWithText("Parque Kennedy").performClick()
            // After the choice the field shows the chosen place's name.
            editText("Parque Kennedy").assertExists()
            val center = app.mapView().mapboxMap.cameraState.center
            assertEquals(listOf(-77.0304, -12.1211), listOf(center.longitude(), center.latitude()))

            // Back leaves the pin and returns home, where the search field shows its prompt again.
            rule.onNodeWithText("←").performClick()
            rule.waitForText("¡Hola, Ana!")
            rule.onNode(hasSetTextAction() and hasText("¿A dónde vas?")).assertExists()
        }
    }

    @Test fun paymentMethodIsKeptAcrossARestart() {
        rule.launchRider("rider-payment").use {
            rule.openRideOptions()
            rule.onNodeWithText("Yape / Plin").performClick()
            rule.onNodeWithText("Yape / Plin").assertIsSelected()
        }
        // The second launch reuses the token, so the same account must see the payment method
        // picked in the first run.
        rule.launchRider("rider-payment").use {
            rule.openRideOptions()
            rule.onNodeWithText("Yape / Plin").assertIsSelected()
            rule.onNodeWithText("Efectivo").assertIsNotSelected()
        }
    }

    /**
     * Set by the interceptor on every call; the test resets it to "" to show that no request was
     * made.
     */
    private var lastUrl = ""
    /**
     * The interceptor never calls proceed, so no network is used and every request gets the given
     * code and body.
     */
    private fun answering(code: Int, body: String) = OkHttpClient.Builder().addInterceptor { chain ->
        lastUrl = chain.request().url.toString()
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("-")
            .body(body.toResponseBody()).build()
    }.build()

    private fun onMain(block: suspend CoroutineScope.() -> Unit) {
        val job = CoroutineScope(Dispatchers.Main).launch(block = block)
        // Under Robolectric, Dispatchers.Main runs on the main looper. Idling it 50 ms at a time
        // advances its clock, so delays such as a debounce elapse until the job ends.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    @Test fun suggestionsKeepPlaceLevelContextAndSurviveBadAnswers() {
        // Only the neighborhood and place entries show up in the expected subtitle "Miraflores,
        // Lima"; the postcode, the empty locality, the region and the country do not.
        val ctx = """[{"id":"neighborhood.1","text":"Miraflores"},{"id":"postcode.2","text":"15074"},
            {"id":"place.3","text":"Lima"},{"id":"locality.4","text":""},{"id":"region.5","text":"Lima"},{"id":"country.6","text":"Perú"}]"""
        // The second feature has no centre and no address, and is expected back with a bare title,
        // no subtitle and the point (0, 0).
        val body = """{"features":[{"text":"Larcomar","address":"610","center":[-77.0297,-12.1318],"context":$ctx},
            {"text":"Sin centro","context":[{"id":"country.1","text":"Perú"}]}]}"""
        val here = mutableStateOf<Point?>(Point.fromLngLat(-77.03, -12.05))
        val selecting = mutableStateOf(true)
        // The same checks run for typed search (searchDebounceEffect) and pin search
        // (runPinSearch), with selecting set to match.
        for (pin in listOf(false, true)) {
            val list = mutableStateOf(emptyList<GeocodeSuggestion>())
            val query = mutableStateOf("  larco mar ")
            selecting.value = pin
            fun search(client: OkHttpClient) = onMain {
                if (pin) runPinSearch("tk", selecting, query, here, client, list)
                else searchDebounceEffect("tk", selecting, query, here, client, list)
            }
            search(answering(200, body))
            // The trimmed query, encoded, near the user, in a box of 15 miles (0.2169° of latitude) around them.
            val url = lastUrl.toHttpUrl()
            assertTrue(url.encodedPath.endsWith("/geocoding/v5/mapbox.places/larco%20mar.json"))
            assertEquals(listOf("true", "5", "es", "-77.03,-12.05", "tk"),
                listOf("autocomplete", "limit", "language", "proximity", "access_token").map { url.queryParameter(it) })
            // With -12.05 ± 0.2169 the latitude range is -12.2669 to -11.8331. The longitude
            // half-width 0.2169 / cos 12.05° ≈ 0.2217 gives -77.2517 to -76.8083.
            assertArrayEquals(doubleArrayOf(-77.2517, -12.2669, -76.8083, -11.8331),
                url.queryParameter("bbox")!!.split(",").map { it.toDouble() }.toDoubleArray(), 1e-4)
            assertEquals(
                listOf(
                    GeocodeSuggestion("610 Larcomar", "Miraflores, Lima", Point.fromLngLat(-77.0297, -12.1318)),
                    GeocodeSuggestion("Sin centro", null, Point.fromLngLat(0.0, 0.0)),
                ),
                list.value
            )
            here.value = null
            // Without a location and with an empty answer, the two earlier suggestions stay.
            search(answering(200, "{}"))
            assertEquals(2, list.value.size)
            here.value = Point.fromLngLat(-77.03, -12.05)
            // An HTTP 500 empties the list, and so does a body that is not JSON.
            search(answering(500, body))
            assertEquals(emptyList<GeocodeSuggestion>(), list.value)
            list.value = listOf(GeocodeSuggestion("x", null, Point.fromLngLat(0.0, 0.0)))
            search(answering(200, "<html>"))
            assertEquals(emptyList<GeocodeSuggestion>(), list.value)
            // The query trims to one letter: no request goes out, since lastUrl stays "", and the
            // old list is cleared.
            query.value = "l "
            list.value = listOf(GeocodeSuggestion("x", null, Point.fromLngLat(0.0, 0.0)))
            lastUrl = ""
            search(answering(200, body))
            assertEquals("" to emptyList<GeocodeSuggestion>(), lastUrl to list.value)
        }
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A failed reverse geocode yields null instead of an address.
        onMain { assertNull(readableAddress(context, answering(500, "{}"), "tk", Point.fromLngLat(-77.03, -12.05))) }
    }
}
