/*
 * Shows the finger-mode category list as a navigation destination, with an optional card above it
 * for the offline database sync. The graph builder registers the screen under the route string,
 * and the screen reads its rows, sync status and scroll state from the view model. A load is
 * started when the screen enters composition, and tapping a category navigates on to the
 * finger-modes screen for that category.
 */
package com.caltebex.kinesiology.fingermodes

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.BasicCard
import com.caltebex.kinesiology.common.DetailsCard

fun fingerModeCategoriesScreenRoute() = "fingermode-categories"

fun NavGraphBuilder.addFingerModeCategoriesScreenToGraph(
    navController: NavController
) {
    // The same route function keeps the registered path in step with any caller that builds it.
    composable(fingerModeCategoriesScreenRoute()) {
        FingerModeCategoriesScreen(navController)
        // This runs each time the destination's content composes, so the shared top bar shows this
        // title while the screen is visible.
        TopBarManager.setTitle("Database")
    }
}

@Composable
fun FingerModeCategoriesScreen(
    navController: NavController,
    model: FingerModeCategoriesViewModel = viewModel()
) {
    BaseContent(model) {
        LazyColumn(
            state = model.listState
        ) {
            // With a null status no card is emitted, and a Complete status hides it, so the card
            // appears only while a sync is Needed or Working.
            model.syncStatus?.let {
                if (model.syncStatus !is FingerModesSyncStatus.Complete) {
                    item {
                        FingerModeSyncCard(it) {
                            model.startSyncing()
                        }
                    }
                }
            }

            items(
                model.items
            ) { item ->
                FingerModeCategoryCard(item) {
                    navController.navigateToFingerModesScreen(item.category)
                }
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.load(true)
    }
}

@Composable
private fun FingerModeCategoryCard(
    item: FingerModeCategoriesViewModel.Item,
    onClick: () -> Unit
) {
    BasicCard(
        item.category,
        null,
        imagePath = item.imageUrl,
        placeholderImage = BrandIcons.FINGER_MODE,
        onClick = onClick
    )
}

@Composable
private fun FingerModeSyncCard(
    status: FingerModesSyncStatus,
    onStartClicked: () -> Unit
) {
    DetailsCard {
        when (status) {
            is FingerModesSyncStatus.Complete -> {
                // Nothing
            }
            is FingerModesSyncStatus.Needed -> {
                DetailText("The offline database needs updating")
                DetailButton("Start", onClick = onStartClicked)
            }
            is FingerModesSyncStatus.Working -> {
                DetailText("The offline database is being updated")
                DetailOther {
                    // The determinate bar takes a fraction from 0f to 1f.
                    LinearProgressIndicator(progress = status.progress)
                }
            }
        }
    }
}
