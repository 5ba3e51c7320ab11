/*
 * Builds the explore screen's content tree from parsed config nodes. sectionFromExploreConfigNode
 * turns a root node into a Section, passing each image name through the supplied resolver and
 * converting every child with itemFromExploreConfigNode. Children that convert to null are left
 * out of the Section. A missing title becomes "?".
 */
package com.caltebex.kinesiology.explore

import com.caltebex.kinesiology.cloudserv.ArticleKey

/**
 * Every variant has a title plus an optional summary and image path, so a view can show any item
 * in the same way.
 */
sealed class ExploreItem {

    abstract val title: String
    abstract val summary: String?
    abstract val imagePath: String?

    data class Section(
        override val title: String,
        override val summary: String?,
        override val imagePath: String?,
        val items: List<ExploreItem>
    ) : ExploreItem()

    data class Article(
        val key: ArticleKey,
        override val title: String,
        override val summary: String?,
        override val imagePath: String?
    ) : ExploreItem()

    data class Articles(
        val categories: List<String>,
        override val title: String,
        override val summary: String?,
        override val imagePath: String?
    ) : ExploreItem()

    data class Feedback(
        override val title: String,
        override val summary: String?,
        override val imagePath: String?
    ) : ExploreItem()

    data class About(
        override val title: String,
        override val summary: String?,
        override val imagePath: String?
    ) : ExploreItem()

    companion object {
        // A null items list gives an empty Section, and children are converted only one level
        // deep, so a Section never holds another Section.
        fun sectionFromExploreConfigNode(
            node: ExploreConfigNode,
            imagePathResolver: (String) -> String
        ): Section {
            return Section(
                node.title ?: "?",
                node.summary,
                node.image?.let { imagePathResolver(it) },
                node.items
                    ?.mapNotNull { itemFromExploreConfigNode(it, imagePathResolver) }
                    .orEmpty()
            )
        }

        private fun itemFromExploreConfigNode(
            node: ExploreConfigNode,
            imagePathResolver: (String) -> String
        ): ExploreItem? {
            // When the node has no type, type is null, and the null branch below drops the node.
            val type = node.type?.let { ExploreConfigNodeType.fromString(it) }
            val imagePath = node.image?.let { imagePathResolver(it) }

            return when (type) {
                ExploreConfigNodeType.ARTICLE -> {
                    // An id takes precedence over a short code; without either there is no article
                    val key: ArticleKey? = node.id?.let { ArticleKey.Id(it) }
                        ?: node.shortCode?.let { ArticleKey.ShortCode(it) }
                    // If neither key is present the result is null, and the caller's mapNotNull
                    // skips the article.
                    key?.let { Article(it, node.title ?: "?", node.summary, imagePath) }
                }
                ExploreConfigNodeType.ARTICLES ->
                    Articles(node.categories.orEmpty(), node.title ?: "?", node.summary, imagePath)
                ExploreConfigNodeType.FEEDBACK ->
                    Feedback(node.title ?: "?", node.summary, imagePath)
                null -> null
                // The summary here is a fixed string, and node.summary is ignored for this type.
                ExploreConfigNodeType.ABOUT ->
                    About(node.title ?: "?", "Version 1.4.2", imagePath)
            }
        }
    }

}
