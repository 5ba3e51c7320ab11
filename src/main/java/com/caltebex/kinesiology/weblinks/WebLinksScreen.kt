/*
 * Shows a scrollable list of web links as cards and opens a link's URL in another app when its
 * card is tapped. WebLinksScreen wraps a LazyColumn in BaseContent and draws one WebLinkCard per
 * view-model item. It asks the view model to load its items once, when the screen enters
 * composition. The two extension functions register the screen under the "weblinks" route,
 * navigate to it, and set the top bar title.
 */
package com.caltebex.kinesiology.weblinks

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandColors
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import com.caltebex.kinesiology.common.BaseContent

/**
 * Tapping a card builds an ACTION_VIEW intent from the item's URL and starts it through the
 * NavController's context.
 */
@Composable
fun WebLinksScreen(
    navController: NavController,
    viewModel: WebLinksViewModel = viewModel()
) {

    val context = LocalContext.current
    BaseContent(viewModel) {
        // The list state comes from the view model, so the scroll position lives outside this
        // composable.
        LazyColumn (state = viewModel.listState) {
            items (viewModel.items) { item ->
                WebLinkCard(
                        item = item,
                        onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, item.url)
                        ContextCompat.startActivity(navController.context, intent, null)
                })
            }
        }
    }

    // Keyed on Unit, this runs load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }
}

/**
 * The whole card is clickable, and it shows a tinted icon beside the title and the full URL.
 */
@Composable
private fun WebLinkCard(item: WebLinksViewModel.Item, onClick: () -> Unit) {
    val cardShape = MaterialTheme.shapes.small
    Card(
            modifier = Modifier
                    .padding(top = defaultPaddingDp, bottom = defaultPaddingDp)
                    .fillMaxWidth()
                    .clickable(onClick = onClick),
            shape = cardShape,
            elevation = 4.dp
    ) {
        Row (
                verticalAlignment = Alignment.Top
        ) {
            Image(
                    imageVector = BrandIcons.CLOUD,
                    contentDescription = item.title,
                    modifier = Modifier
                            .padding(4.dp)
                            .size(30.dp),
                    colorFilter = ColorFilter.tint(BrandColors.Placeholder)
            )

            // CenterVertically on the Column overrides the Row's Top alignment for the text block
            // only. The icon stays at the top.
            Column (modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterVertically)
                    .padding(defaultPadding)
                    )
            {
                Text(text = item.title, modifier = Modifier.wrapContentWidth(Alignment.Start), style = MaterialTheme.typography.body1)
                // The URL is shown as plain text in caption style, under the title.
                Text(
                        text = item.url.toString(),
                        modifier = Modifier.wrapContentWidth(Alignment.Start),
                        style = MaterialTheme.typography.caption
                )
            }
        }
    }
}

//navigation / composable binding ==================================================================
fun NavController.navigateToWebLinksScreen() = navigate("weblinks")

/**
 * The route string must match the one in navigateToWebLinksScreen. The title is set inside the
 * destination's composable lambda, so it is set again whenever that content recomposes.
 */
fun NavGraphBuilder.addWebLinksScreenToGraph(navController: NavController) {
    composable("weblinks") {
        WebLinksScreen(navController)
        TopBarManager.setTitle("Web Links")
    }
}
