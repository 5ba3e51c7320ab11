package com.caltebex.kinesiology.cloudserv

interface ArticlesCache {
	suspend fun loadArticles(key: String): List<Article>
	suspend fun saveArticles(key: String, articles: List<Article>)
	/**
	 * Non-null return type means absence cannot be reported as null.
	 */
	suspend fun loadArticle(key: String): Article
	suspend fun saveArticle(key: String, article: Article)
}
