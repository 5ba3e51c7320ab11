/*
 * Shows one article and registers it as a navigation destination. The route carries the key as
 * text, the destination parses it back and passes it to ArticleScreen, which loads it once and
 * renders the body as HTML.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.WebContent
import com.caltebex.kinesiology.common.WebContentContentEncoding
import com.caltebex.kinesiology.common.wrapHtmlAroundImage

@Composable
fun ArticleScreen(navController: NavController, key: ArticleKey?, model: ArticleViewModel = viewModel()) {
    BaseContent(model) {
        val details = model.details
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Nothing is drawn until the details carry a body; the image and title are wrapped
                // around it before display.
                details.bodyHtml?.let {
                    WebContent(
                        wrapHtmlAroundImage(it, details.imageSrc, 120, details.title),
                        WebContentContentEncoding.UTF8,
                        navController)
                }
            }
    }
    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition; a null key skips loading.
    LaunchedEffect(Unit) {
        key?.let {
            model.load(it)
        }
    }
}

fun articleScreenRoute(key: ArticleKey): String {
    // The key is embedded through its toString, which must round-trip through
    // ArticleKey.fromString in the destination below.
    return "article/${key}"
}

fun NavController.navigateToArticleScreen(key: ArticleKey) {
    navigate(articleScreenRoute(key))
}

fun NavGraphBuilder.addArticleScreenToGraph(navController: NavController) {
    // A missing route argument yields a null key, which ArticleScreen treats as nothing to load.
    composable(
        route = "article/{articleKey}",
        content = { backStackEntry ->
            val articleKeyArg = backStackEntry.arguments?.get("articleKey")?.toString()
            val key = articleKeyArg?.let { ArticleKey.fromString(it) }
            ArticleScreen(navController, key)
            TopBarManager.setTitle("Article")
        }
    )
}
