/*
 * Renders the Home destination and picks the driver or rider home screen from isDriverMode. On
 * entry it may show the bottom bar. Once a user id is present, it registers the push token and
 * asks for notification permission at most once. The caller owns every MutableState here.
 * homeBarVisible is written by the child screens through a remembered callback and read by the
 * bottom-bar effect.
 */
package com.garlemex.taxi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import com.garlemex.taxi.push.PushNotifications
import com.garlemex.taxi.ui.screens.DriverHomeScreen
import com.garlemex.taxi.ui.screens.HomeScreen
import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedContentScope.HomeRouteContent(
    bottomBarVisible: MutableState<Boolean>,
    notificationPermissionAsked: MutableState<Boolean>,
    innerPadding: PaddingValues,
    homeBarVisible: MutableState<Boolean>,
    currentUid: MutableState<String?>,
    isDriverMode: MutableState<Boolean>,
    backStackEntry: NavBackStackEntry
) {
    val context = LocalContext.current
    
    // Forzar visibilidad del navbar cuando se renderiza Home
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time Home enters composition. The bar is only forced
        // visible when homeBarVisible is true; otherwise it is left unchanged.
        bottomBarVisible.runBottomBarEffect(homeBarVisible)
    }

    // Android 13+ exige POST_NOTIFICATIONS en runtime para mostrar avisos.
    // Se pide una sola vez, con sesión iniciada, según notificationPermissionAsked.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // Shown only on denial. A grant needs no feedback.
            Toast.makeText(
                context,
                "Sin notificaciones no sabrás cuándo llega tu conductor con la app minimizada",
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // Keyed on the uid, so the effect reruns when a session starts or the user changes. With a
    // null uid nothing is registered or requested.
    LaunchedEffect(currentUid.value) {
        if (currentUid.value == null) return@LaunchedEffect
        // Registrar el token push del usuario actual; los errores se ignoran.
        runCatching { PushNotifications.registerToken() }
        if (!notificationPermissionAsked.value &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before launching, so a later uid change or re-entry never asks
            // again, even after a denial.
            notificationPermissionAsked.value = true
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // With no keys, remember keeps one lambda across recompositions. It writes into the
    // homeBarVisible state captured at first composition.
    val onHomeBarVisible = remember { { v: Boolean -> homeBarVisible.value = v } }
    // Mostrar pantalla según modo Rider o Driver
    if (isDriverMode.value) {
        DriverHomeScreen(
            paddingValues = innerPadding,
            onBottomBarVisibilityChanged = onHomeBarVisible
        )
    } else {
        HomeScreen(
            paddingValues = innerPadding,
            onBottomBarVisibilityChanged = onHomeBarVisible
        )
    }
}
