/*
 * Shows a study screen where a segmented control switches between career, CPD, purchase and
 * favorite categories, and lists the loaded items as cards that open enrollment or purchase
 * screens. Each tab click asks the view model to load its category and stores the choice in
 * saveable state. On first composition, a launched effect reloads that stored category, so the
 * same tab comes back after recreation. A route function and a graph extension register the screen
 * under one route and set its top bar title.
 */
package com.caltebex.kinesiology.study

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.BasicCard
import com.caltebex.kinesiology.common.SegmentedControl

@Composable
fun StudyScreen(navController: NavController, model: StudyViewModel = viewModel()) {
    // Starts on the career category the first time; afterwards holds the last tab the user picked.
    var lastCategory by rememberSaveable { mutableStateOf(StudyViewModel.Category.CAREER) }

    // Loads the chosen category and remembers it across recreation
    fun selectTab(category: StudyViewModel.Category) {
        model.load(category, true)
        lastCategory = category
    }

    BaseContent(model) {
        LazyColumn(
            state = model.listState,
                ) {
            item {
                SegmentedControl {
                    // Tab highlighting follows the view model's current category rather than
                    // lastCategory.
                    Tab("Career", null, model.category == StudyViewModel.Category.CAREER) {
                        selectTab(StudyViewModel.Category.CAREER)
                    }
                    Tab("CPD", null, model.category == StudyViewModel.Category.PROFESSIONAL) {
                        selectTab(StudyViewModel.Category.PROFESSIONAL)
                    }
                    Tab(null, BrandIcons.PURCHASE, model.category == StudyViewModel.Category.PURCHASE) {
                        selectTab(StudyViewModel.Category.PURCHASE)
                    }
                    Tab(null, BrandIcons.FAVORITE_FILLED, model.category == StudyViewModel.Category.FAVORITES) {
                        selectTab(StudyViewModel.Category.FAVORITES)
                    }
                }
            }
            items(model.items) { item ->
                StudyCard(navController, item)
            }
        }
    }

    // With a Unit key this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.load(lastCategory, true)
    }
}

@Composable
private fun StudyCard(navController: NavController, item: StudyViewModel.Item) {
    // Each item type maps to one card; any item that is neither an enrollment nor a purchase
    // renders nothing.
    when (item) {
        is StudyViewModel.Item.Enrollment -> {
            BasicCard(
                title = item.title,
                caption = item.unit.description,
                imagePath = item.unit.image?.urlForSize(ImageSize.SMALL),
                placeholderImage = BrandIcons.STUDY,
                onClick = {
                    navController.navigateToEnrollmentScreen(item.id)
                }
            )
        }
        is StudyViewModel.Item.Purchase -> {
            BasicCard(
                title = item.model.productName ?: "?",
                caption = item.model.productSummary,
                imagePath = item.model.productImage?.urlForSize(ImageSize.SMALL),
                placeholderImage = BrandIcons.STUDY,
                onClick = {
                    item.model.id?.let { navController.navigateToPurchaseScreen(it) }
                }
            )
        }
        else -> {}
    }
}

/**
 * Shared by the graph registration so the route string is defined in one place.
 */
fun studyScreenRoute() = "study"

fun NavGraphBuilder.addStudyScreenToGraph(navController: NavController) {
    composable(studyScreenRoute()) {
        StudyScreen(navController)
        // Runs each time this destination's content composes, so the title is set whenever the
        // screen is shown.
        TopBarManager.setTitle("Study")
    }
}
