/*
 * Renders one study unit: its title, an optional base64-encoded HTML description, and four
 * attachment groups taken from the view model, each hidden when its list is empty. On first
 * composition the screen asks the view model to load the unit, but only if the route gave a
 * numeric id. The route helpers build "enrollment/<id>" paths and register the destination, which
 * parses the id and sets the top bar title.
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
fun EnrollmentScreen(
    navController: NavController,
    id: Long?,
    model: EnrollmentViewModel = viewModel()
) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            val details = model.details
            item {
                Text(details.title, style = MaterialTheme.typography.h2)
                // The description block appears only when the view model holds base64 HTML;
                // otherwise the first item shows just the title.
                model.details.unitDescriptionHtmlB64?.let {
                    WebContent(
                        content = it,
                        encoding = WebContentContentEncoding.BASE64,
                        navController = navController,
                    )
                }
            }

            // Each group is its own item, so the list always has five items even when groups are
            // empty, and item indices in listState stay the same.
            item {
                if (model.courseware.isNotEmpty()) {
                    AttachmentsSection(
                        title = "Courseware",
                        navController = navController,
                        attachments = model.courseware,
                        repositoryType = AttachmentRepositoryType.UNIT
                    ) {
                        // Errors reported by the attachments section go to the view model's
                        // showError, the same way for all four groups.
                        model.showError(it)
                    }
                }
            }

            item {
                if (model.studentAids.isNotEmpty()) {
                    AttachmentsSection(
                        title = "Study Aids",
                        navController = navController,
                        attachments = model.studentAids,
                        repositoryType = AttachmentRepositoryType.UNIT
                    ) {
                        model.showError(it)
                    }
                }
            }

            item {
                if (model.truncatedVideos.isNotEmpty()) {
                    AttachmentsSection(
                        title = "Videos",
                        navController = navController,
                        attachments = model.truncatedVideos,
                        repositoryType = AttachmentRepositoryType.UNIT
                    ) {
                        model.showError(it)
                    }
                }
            }

            item {
                if (model.assessments.isNotEmpty()) {
                    AttachmentsSection(
                        title = "Assessments",
                        navController = navController,
                        attachments = model.assessments,
                        repositoryType = AttachmentRepositoryType.UNIT
                    ) {
                        model.showError(it)
                    }
                }
            }
        }
    }
    // Keyed on Unit, this effect runs once when the screen enters composition and not on
    // recomposition, so a new id on the same instance does not start a new load.
    LaunchedEffect(Unit) {
        if (id == null) {
            return@LaunchedEffect
        }
        // loadCached is true because this is the screen's first fetch.
        model.load(id = id, loadCached = true)
    }
}

/**
 * For id 42 this gives "enrollment/42", which matches the "enrollment/{id}" pattern registered
 * below.
 */
fun enrollmentScreenRoute(id: Long) = "enrollment/$id"
fun NavController.navigateToEnrollmentScreen(id: Long) {
    navigate(enrollmentScreenRoute(id))
}
fun NavGraphBuilder.addEnrollmentScreenToGraph(navController: NavController) {
    composable("enrollment/{id}") {
        // A segment that does not parse as a Long, such as "enrollment/abc", yields null, so the
        // screen renders but never loads.
        val id = it.arguments?.get("id")?.toString()?.toLongOrNull()
        EnrollmentScreen(navController, id)
        // This runs in the destination's composable body, so the title is set again whenever this
        // destination recomposes.
        TopBarManager.setTitle("Enrollment")
    }
}
