/*
 * Picks the bottom bar's visibility from the route: on Home it follows homeBarVisible, and on any
 * other route, including a null one, it follows bottomBarVisible. It then hands the flag to
 * BottomBar.
 */
package com.garlemex.taxi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garlemex.taxi.ui.BottomBar
import com.garlemex.taxi.ui.NavItem

/**
 * Contenido de la barra inferior en [IntuApp].
 *
 * Visibilidad:
 * - Home: [homeBarVisible]
 * - Resto: [bottomBarVisible]
 */
internal class IntuAppBottomBarContent(
    private val currentRoute: String?,
    private val navController: NavHostController,
    private val items: List<NavItem>,
    private val homeBarVisible: MutableState<Boolean>,
    private val bottomBarVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val isHome = currentRoute == NavItem.Home.route
        // Only the state chosen for the current route is read here, so only that one drives
        // recomposition.
        val show = if (isHome) homeBarVisible.value else bottomBarVisible.value
        BottomBar(navController, items, show)
    }
}
