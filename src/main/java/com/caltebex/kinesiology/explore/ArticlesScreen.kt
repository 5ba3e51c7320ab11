/*
 * Shows one category's articles as a list of cards and registers the screen in navigation. The
 * graph entry reads the category from the route, the screen asks the view model to load it, and
 * each card opens its article by id.
 */
package com.caltebex.kinesiology.explore

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.cloudserv.Article
import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.common.BaseContent
import com.caltebex.kinesiology.common.BasicCard

@Composable
fun ArticlesScreen(navController: NavController, category: String?, viewModel: ArticlesViewModel = viewModel()) {
    BaseContent(viewModel) {
        LazyColumn (state = viewModel.listState) {
            items(viewModel.articles) { ArticleCard(navController, it) }
        }
    }

    // Keyed on Unit, so the load starts once when the screen enters composition rather than on
    // each recomposition; a null category loads nothing.
    LaunchedEffect(Unit) {
        if(category != null) viewModel.load(category, true)
    }
}

@Composable
private fun ArticleCard(navController: NavController, article: Article) {
    // A missing title shows "?", and a card whose article has no id does nothing when clicked.
    BasicCard(
        title = article.title ?: "?",
        caption = article.summary,
        imagePath = article.image?.urlForSize(ImageSize.SMALL),
        placeholderImage = Icons.Outlined.Article,
        onClick = { article.id?.let { navController.navigateToArticleScreen(ArticleKey.Id(it)) } }
    )
}

/**
 * Must match the "articles/{category}" pattern registered below for navigation to reach this
 * screen.
 */
fun articlesScreenRoute(category: String) = "articles/$category"
fun NavController.navigateToArticlesScreen(category: String) = navigate(articlesScreenRoute(category))

fun NavGraphBuilder.addArticlesScreenToGraph(navController: NavController) {
    composable(
        route = "articles/{category}",
    ) {
        // The category argument is passed on as a string, or as null when the route has none.
        ArticlesScreen(navController, it.arguments?.get("category")?.toString())
        TopBarManager.setTitle("Article")
    }
}
