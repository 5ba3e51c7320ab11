/*
 * Shows a purchase screen for an id taken from the navigation route, with the name, optional HTML
 * summary and any attachments read from PurchaseViewModel. The string built by purchaseScreenRoute
 * must match the pattern registered in addPurchaseScreenToGraph, and loading starts once on first
 * composition.
 */
package com.caltebex.kinesiology.study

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

@Composable
fun PurchaseScreen(
    navController: NavController,
    id: Long?,
    model: PurchaseViewModel = viewModel()
) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            val details = model.details
            item {
                Text(
                    text = details.productName,
                    style = MaterialTheme.typography.h2
                )
                // The summary is drawn only when present, as UTF-8 web content given the shared
                // nav controller.
                details.productSummaryHtml?.let {
                    WebContent(
                        it,
                        WebContentContentEncoding.UTF8,
                        navController
                    )
                }
            }
            // The attachments section is added only for a non-empty list, and its errors go to the
            // model's showError.
            if (model.productAttachments.isNotEmpty()) {
                item {
                    AttachmentsSection(
                        "Materials",
                        navController,
                        model.productAttachments,
                        AttachmentRepositoryType.PRODUCT
                    ) { model.showError(it) }
                }
            }
            if (details.isSelfEnrollment) {
                item {
                }
            }
        }
    }
    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition; a
    // null id skips loading.
    LaunchedEffect(Unit) {
        id?.let {
            model.load(it, true)
        }
    }
}

fun purchaseScreenRoute(id: Long): String = "purchase/$id"

fun NavController.navigateToPurchaseScreen(id: Long) {
    navigate(purchaseScreenRoute(id))
}

fun NavGraphBuilder.addPurchaseScreenToGraph(navController: NavController) {
    composable("purchase/{id}") { navBackStackEntry ->
        val id = navBackStackEntry.arguments?.get("id")?.toString()?.toLongOrNull()
        PurchaseScreen(navController, id)
        TopBarManager.setTitle("Purchase")
    }
}
