/*
 * Shows the explore home list and registers it under the "explore" navigation route. ExploreScreen
 * lays out each section from the view model as a title row followed by one card per item.
 * ExploreItemCard picks both the card's placeholder icon and the screen a click opens from the
 * item's subtype. The composable for the route also sets the top bar title.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.BasicCard

@Composable
fun ExploreScreen(navController: NavController, model: ExploreViewModel = viewModel()) {
    BaseContent(model) {
        // The list state is held by the model, so the scroll position is kept with it rather than
        // inside this composable.
        LazyColumn(state = model.listState) {
            // All sections share one lazy list: each one adds a single title item, then one item
            // per entry.
            model.sections.value.forEach { section ->
                item {
                    Text(section.title, Modifier.padding(defaultPadding), style = MaterialTheme.typography.h6)
                }
                items(section.items) { item -> ExploreItemCard(navController, item) }
            }
        }
    }

    // Keyed on Unit, so the cached sections load once when the screen enters composition.
    LaunchedEffect(Unit) {
        model.load(loadCached = true)
    }
}

@Composable
private fun ExploreItemCard(navController: NavController, item: ExploreItem) {
    // Any subtype not named here, such as About or Section, gets the Info icon.
    val placeholderImage = when (item) {
        is ExploreItem.Article -> Icons.Outlined.Article
        is ExploreItem.Articles -> Icons.Outlined.MenuBook
        is ExploreItem.Feedback -> Icons.Outlined.Email
        else -> Icons.Outlined.Info
    }
    BasicCard(item.title, item.summary, item.imagePath, placeholderImage) {
        // A Section card does nothing on click. Articles passes its categories as one comma-joined
        // string, so ["a", "b"] becomes "a,b".
        when (item) {
            is ExploreItem.Article -> navController.navigateToArticleScreen(item.key)
            is ExploreItem.Articles -> navController.navigateToArticlesScreen(item.categories.joinToString(","))
            is ExploreItem.Feedback -> navController.navigateToEnquiryScreen(null)
            is ExploreItem.About -> navController.navigateToAboutScreen()
            is ExploreItem.Section -> {}
        }
    }
}

fun exploreScreenRoute() = "explore"

fun NavGraphBuilder.addExploreScreenToGraph(navController: NavController) {
    composable(exploreScreenRoute()) {
        ExploreScreen(navController)
        // This runs in the destination's composable body, so the title is set again on each
        // composition.
        TopBarManager.setTitle("Home")
    }
}
