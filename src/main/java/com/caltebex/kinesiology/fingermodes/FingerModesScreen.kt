package com.caltebex.kinesiology.fingermodes

import android.net.Uri
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.cloudserv.FingerMode
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.BasicCard

private const val CATEGORY_KEY = "category"

// Screen which displays all finger modes in the supplied category
@Composable
fun FingerModesScreen(
    navController: NavController,
    category: String,
    model: FingerModesViewModel = viewModel()
) {
    BaseContent(model) {
        LazyColumn(state = model.listState) {
            val items = model.items;
            items(
                count = items.size,
                contentType = { null }
            ) { index ->
                val item = items[index]
                // Modes without an id still show a card, but clicking it does nothing.
                FingerModeCard(item) { item.id?.let { navController.navigateToFingerModeScreen(it) } }
            }
        }
    }

    // Keyed on Unit, so loading runs once when the screen enters composition.
    LaunchedEffect(Unit) { model.load(category, true) }
}

// Show a card for the supplied finger mode
@Composable
private fun FingerModeCard(item: FingerMode, onClick: () -> Unit) {
    val title = item.title ?: "?"
    val imgSrc = item.image?.urlForSize(ImageSize.SMALL)
    BasicCard(title, null, imgSrc, BrandIcons.FINGER_MODE, onClick)
}

fun NavController.navigateToFingerModesScreen(category: String) {
    // The category is URL-encoded so characters such as "/" or "?" stay inside one route segment;
    // navigation decodes it back when it reads the argument.
    val encodedCategory = Uri.encode(category)
    navigate("fingermodes/$encodedCategory");
}

fun NavGraphBuilder.addFingerModesScreenToGraph(navController: NavController) {
    composable(route = "fingermodes/{$CATEGORY_KEY}") {
        // A missing argument falls back to an empty category. Navigation has already decoded it,
        // so the title and load use the original text.
        val category = it.arguments?.get(CATEGORY_KEY)?.toString() ?: ""
        FingerModesScreen(navController, category)
        TopBarManager.setTitle(category)
    }
}
