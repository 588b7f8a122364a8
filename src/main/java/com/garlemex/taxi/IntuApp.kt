package com.garlemex.taxi

import android.widget.Toast
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.auth.AuthRepository
import com.garlemex.taxi.ui.NavItem
import com.garlemex.taxi.ui.screens.GoogleAuthScreen
import com.garlemex.taxi.ui.screens.PhoneAuthScreen
import com.garlemex.taxi.ui.theme.IntuTaxiTheme
import kotlinx.coroutines.launch

@Composable
fun App() {
    IntuTaxiTheme { IntuApp() }
}

/** Scaffold con barra inferior y el grafo de navegación de la app. */
@Composable
fun IntuApp() {
    val navController = rememberNavController()
    val auth = remember { FirebaseAuth.getInstance() }
    val repo = remember { AuthRepository() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val bottomBarVisible = remember { mutableStateOf(false) }
    val homeBarVisible = remember { mutableStateOf(true) }
    val notificationPermissionAsked = remember { mutableStateOf(false) }
    val currentUid = remember { mutableStateOf(auth.currentUser?.uid) }
    val isDriverMode = remember { mutableStateOf(false) }
    val items = listOf(NavItem.Home, NavItem.Trips, NavItem.Account)
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { a ->
            val uid = a.currentUser?.uid
            // Al cerrar sesión se vuelve al login sin historial.
            if (uid == null && currentUid.value != null) {
                navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
            }
            currentUid.value = uid
        }
        auth.addAuthStateListener(listener)
        AuthListenerDisposable(auth, listener)
    }
    // El modo conductor se lee del perfil guardado en cada cambio de sesión.
    LaunchedEffect(currentUid.value) {
        val uid = currentUid.value
        isDriverMode.value = uid != null && runCatching { repo.getUserProfile(uid)?.isDriverMode }.getOrNull() == true
    }
    val onSignedIn: (FirebaseUser) -> Unit = { user ->
        scope.launch { postLoginNavigation(user, repo, navController, context, bottomBarVisible) }
    }

    Scaffold(
        bottomBar = { IntuAppBottomBarContent(currentRoute, navController, items, homeBarVisible, bottomBarVisible).invoke() }
    ) { innerPadding ->
        NavHost(navController = navController, startDestination = "splash") {
            composable("splash") { AuthLoadingContent(auth, navController, scope, repo, bottomBarVisible).invoke(this, it) }
            composable("login") { with(LoginDestinationContent(navController, bottomBarVisible)) { Content(it) } }
            composable("google_auth") {
                GoogleAuthScreen(
                    repo = repo,
                    onSignedIn = onSignedIn,
                    onError = { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() },
                    onCancel = { navController.popBackStack() }
                )
            }
            composable("phone_auth") { PhoneAuthScreen(repo, onSignedIn) }
            composable("profile_completion_phone") {
                ProfileCompletionRoute(auth, scope, repo, navController, bottomBarVisible).invoke(this, it)
            }
            composable(NavItem.Home.route) {
                HomeRouteContent(bottomBarVisible, notificationPermissionAsked, innerPadding, homeBarVisible, currentUid, isDriverMode, it)
            }
            composable(NavItem.Trips.route) { TripsRouteContent(innerPadding, isDriverMode, it) }
            composable(NavItem.Account.route) {
                AccountRouteContent(bottomBarVisible, innerPadding, isDriverMode, auth, scope, repo, navController).invoke(this, it)
            }
            composable("driver_data_collection") {
                DriverModeRoute(bottomBarVisible, scope, auth, isDriverMode, navController).invoke(this, it)
            }
            composable("admin") {
                with(AdminDestinationContent(bottomBarVisible, innerPadding, navController, auth)) { Content(it) }
            }
        }
    }
}
