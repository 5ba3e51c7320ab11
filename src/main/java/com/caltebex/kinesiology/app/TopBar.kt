/*
 * Draws the top app bar from the title and actions held in TopBarManager's Compose state, so any
 * screen that changes them causes this bar to recompose.
 */
package com.caltebex.kinesiology.app

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState

@Composable
fun TopBar(navController: NavController) {
    // Observing the back stack as state makes the bar recompose on each navigation, which
    // re-evaluates previousBackStackEntry below.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The back button is only shown when there is a screen to go back to
    val showBackButton = navBackStackEntry != null && navController.previousBackStackEntry != null
    // Colours and elevation are fixed here, so screens can change only the title and the actions.
    TopAppBar(
        title = { Text(TopBarManager.title.value) },
        navigationIcon = if (showBackButton) {
            {
                // Passing null rather than an empty lambda removes the navigation slot, so the
                // title is not indented.
                IconButton(
                    onClick = { navController.navigateUp() }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Go back",
                    )
                }
            }
        } else null,
        actions = {
            // Each action shows its icon when it has one, else its text
            TopBarManager.actions.forEach { action ->
                if (action.icon != null) {
                    IconButton(onClick = action.onClick) {
                        // The smart cast on icon works because Action's properties are read-only
                        // vals.
                        Icon(imageVector = action.icon, contentDescription = action.iconContentDescription)
                    }
                } else {
                    TextButton(onClick = action.onClick) {
                        // An action with neither icon nor text still renders as an empty but
                        // clickable button.
                        Text(action.text ?: "", color = Color.White)
                    }
                }
            }
        },
        backgroundColor = MaterialTheme.colors.primary,
        contentColor = Color.White,
        elevation = 10.dp
    )
}
