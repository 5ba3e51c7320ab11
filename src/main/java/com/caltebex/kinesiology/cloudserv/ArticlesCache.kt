/*
 * Suspending load and save of article lists and single articles, each by string key; loads may
 * yield null.
 */
package com.caltebex.kinesiology.cloudserv

interface ArticlesCache {
	suspend fun loadArticles(key: String): List<Article>?
	suspend fun saveArticles(key: String, articles: List<Article>)
	suspend fun loadArticle(key: String): Article?
	suspend fun saveArticle(key: String, article: Article)
}
