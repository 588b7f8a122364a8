package com.garlemex.taxi.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

/** Barra inferior con los destinos [items]; oculta cuando show es false. */
@Composable
fun BottomBar(navController: NavHostController, items: List<NavItem>, show: Boolean) {
    val entry by navController.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    AnimatedVisibility(visible = show) {
        NavigationBar {
            items.forEach { item ->
                NavigationBarItem(
                    selected = route == item.route,
                    onClick = {
                        // Home stays at the bottom of the stack, so each tab is opened at most once.
                        navController.navigate(item.route) {
                            popUpTo(NavItem.Home.route)
                            launchSingleTop = true
                        }
                    },
                    icon = { Icon(item.icon, contentDescription = item.label) },
                    label = { Text(item.label) }
                )
            }
        }
    }
}
