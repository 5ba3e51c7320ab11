/*
 * Shows training outlets grouped by country and registers the screen under the "training" route.
 * TrainingScreen gives its lazy list the content built by countriesLazyContent and starts a load
 * once it enters composition. CountryHeader draws a country name as a full-width, opaque heading.
 * OutletItem draws one outlet as a card that opens that outlet's screen.
 */
package com.caltebex.kinesiology.training

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.cloudserv.Outlet
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.BasicCard

@Composable
fun TrainingScreen(navController: NavController, model: TrainingViewModel = viewModel()) {
    BaseContent(model) {
        LazyColumn(
            state = model.listState,
            content = countriesLazyContent(model, navController),
        )
    }

    // Keyed on Unit, so load runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        model.load(true)
    }
}

/**
 * Opaque, so outlets scrolling beneath the pinned header stay hidden.
 */
@Composable
internal fun CountryHeader(country: TrainingViewModel.Country) {
    // The background is applied before the padding, so the white fill also covers the padded area.
    Text(
        text = country.name,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(defaultPadding),
        style = MaterialTheme.typography.h2
    )
}

@Composable
internal fun OutletItem(outlet: Outlet, navController: NavController) {
    BasicCard(
        title = outlet.name ?: "?",
        caption = outlet.displayAddress,
        imagePath = outlet.image?.urlForSize(ImageSize.SMALL),
        placeholderImage = BrandIcons.TRAINING,
        // Outlets without an id still show a card, but clicking it does nothing.
        onClick = { outlet.id?.let { navController.navigateToOutletScreen(it) } }
    )
}

fun trainingScreenRoute() = "training"

fun NavGraphBuilder.addTrainingScreenToGraph(navController: NavController) {
    composable(trainingScreenRoute()) {
        TrainingScreen(navController)
        // Like the explore screen, the title is set from the destination's composable body on each
        // composition.
        TopBarManager.setTitle("Training")
    }
}
