/*
 * Shows a section title above the attachments grid, with a view model keyed by that title, so each
 * differently titled section gets its own. Every composition reassigns onError and reloads the
 * items from attachments.
 */
package com.caltebex.kinesiology.attachments

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

@Composable
fun AttachmentsSection(title: String, navController: NavController, attachments: List<Attachment>, repositoryType: AttachmentRepositoryType, onError: (String) -> Unit) {
    Text(text = title, style = MaterialTheme.typography.h3)
    val factory = AttachmentsGridViewModelFactory(repositoryType)
    val viewModel: AttachmentsGridViewModel = viewModel(key = title, factory = factory)
    viewModel.onError = onError
    AttachmentsGrid(navController = navController, attachments = attachments, viewModel = viewModel)
    viewModel.load(attachments)
}
