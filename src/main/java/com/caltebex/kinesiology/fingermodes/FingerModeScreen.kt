/*
 * Shows one finger mode's title, its HTML description wrapped around an image, and its attachments
 * in a lazy column, with data loaded through the view model once the screen enters composition.
 * The navigation helpers register the "fingermode/{id}" route, turn its id argument into a Long
 * and render the screen. They then set the top bar title.
 */
package com.caltebex.kinesiology.fingermodes

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.attachments.AttachmentRepositoryType
import com.caltebex.kinesiology.attachments.AttachmentsSection
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.WebContent
import com.caltebex.kinesiology.common.WebContentContentEncoding
import com.caltebex.kinesiology.common.wrapHtmlAroundImage

@Composable
fun FingerModeScreen(
    navController: NavController,
    fingerModeId: Long,
    model: FingerModeViewModel = viewModel()
) {
    // Reading the trigger subscribes this composable to view model updates
    val trigger = model.updateTrigger.value

    BaseContent(model) {
        LazyColumn(state = model.listState) {
            val details = model.details

            item {
                Text(
                    text = details.title,
                    style = MaterialTheme.typography.h2,
                )

                val html = model.details.descriptionHtml
                // The "== true" check is needed because html?.isNotEmpty() yields null for a null
                // description. A null or empty description skips the web view entirely.
                if (html?.isNotEmpty() == true) {
                    WebContent(
                        content = wrapHtmlAroundImage(html, details.imageUrl, 120),
                        encoding = WebContentContentEncoding.UTF8,
                        navController = navController
                    )
                }

            }

            // The attachments item is added only when the list is non-empty, so no empty section
            // is shown.
            if (model.attachments.isNotEmpty()) {
                item {
                    AttachmentsSection(
                        title = "Attachments",
                        navController = navController,
                        attachments = model.attachments,
                        repositoryType = AttachmentRepositoryType.FINGERMODE
                    ) {
                        // Errors reported by the attachments section are passed on to the view
                        // model's showError.
                        model.showError(it)
                    }
                }
            }
        }
    }

    // Because it is keyed on Unit, the load runs once when the screen enters composition, not on
    // every recomposition. A different fingerModeId arriving while the screen stays composed would
    // not trigger a reload.
    LaunchedEffect(Unit) {
        model.load(fingerModeId, true)
    }
}

fun NavController.navigateToFingerModeScreen(id: Long) = navigate("fingermode/${id}")
fun NavGraphBuilder.addFingerModeScreenToGraph(navController: NavController) {
    // The id argument is read as a string and parsed, so a missing or non-numeric id such as
    // "fingermode/abc" becomes 0.
    composable("fingermode/{id}") { backStackEntry ->
        val fingerModeId = backStackEntry.arguments?.get("id")?.toString()?.toLongOrNull() ?: 0
        FingerModeScreen(navController, fingerModeId)
        // This runs on every composition of the destination, after the screen itself has been
        // emitted.
        TopBarManager.setTitle("Finger mode")
    }
}
