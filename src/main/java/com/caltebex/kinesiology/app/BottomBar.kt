package com.caltebex.kinesiology.app

import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.explore.exploreScreenRoute
import com.caltebex.kinesiology.fingermodes.fingerModeCategoriesScreenRoute
import com.caltebex.kinesiology.profile.loginScreenRoute
import com.caltebex.kinesiology.profile.profileScreenRoute
import com.caltebex.kinesiology.study.studyScreenRoute
import com.caltebex.kinesiology.training.trainingScreenRoute

/**
 * The tabs of the bottom bar, in the order shown. Tabs that show the user's own data need a login.
 */
enum class BottomBarTabType(val title: String, val icon: ImageVector, val needsLogin: Boolean) {
    HOME("Home", BrandIcons.HOME, false),
    STUDY("Study", BrandIcons.STUDY, true),
    DATABASE("Database", BrandIcons.FINGER_MODE, false),
    TRAINING("Training", BrandIcons.TRAINING, false),
    PROFILE("Profile", BrandIcons.PROFILE, true);

    fun route(): String = when (this) {
        HOME -> exploreScreenRoute()
        STUDY -> studyScreenRoute()
        DATABASE -> fingerModeCategoriesScreenRoute()
        TRAINING -> trainingScreenRoute()
        PROFILE -> profileScreenRoute()
    }
}

@Composable
fun BottomBar(navController: NavController, model: BottomBarViewModel = viewModel()) {
    // Read as state, so the selection follows every navigation
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    // A tab's own screen selects it; a screen opened from a tab keeps that tab selected
    val selectedType = BottomBarTabType.values().firstOrNull { it.route() == currentRoute } ?: model.lastSelectedType

    // Usage is counted from each resume and reported when the app goes to the background
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.resetUsage()
                Lifecycle.Event.ON_PAUSE -> model.logUsage(true)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    BottomNavigation(backgroundColor = MaterialTheme.colors.primary, contentColor = Color.White) {
        BottomBarTabType.values().forEach { type ->
            BottomNavigationItem(
                selected = selectedType == type,
                icon = { Icon(type.icon, contentDescription = type.title) },
                label = { Text(type.title) },
                onClick = {
                    model.lastSelectedType = type
                    model.refreshHeadsUp(false)
                    model.logUsage(false)
                    navController.navigateToBottomBarTab(type)
                }
            )
        }
    }
}

/**
 * Opens a tab's screen on top of the start screen; a tab that needs a login opens the login first,
 * which then completes to the tab.
 */
fun NavController.navigateToBottomBarTab(type: BottomBarTabType) {
    if (type.needsLogin && !UserSession.isLoggedIn) {
        navigatePopUpOnTop(loginScreenRoute(type.route()), true)
    } else {
        navigatePopUpOnTop(type.route(), true)
    }
}

/**
 * With [popUpOnTop], the back stack is popped to the start screen first, so the route lands on top
 * of it rather than on top of whatever was open.
 */
fun NavController.navigatePopUpOnTop(route: String, popUpOnTop: Boolean) {
    navigate(route) {
        if (popUpOnTop) {
            popUpTo(graph.findStartDestination().id)
        }
        launchSingleTop = true
    }
}
