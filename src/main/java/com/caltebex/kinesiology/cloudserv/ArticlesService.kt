/*
 * Declares suspending article listing by categories and page, and single-article lookup by key.
 */
package com.caltebex.kinesiology.cloudserv

interface ArticlesService {
    suspend fun listArticles(categories: List<String>, page: ListResultPage): Result<ListResult<Article>>
    suspend fun viewArticle(key : ArticleKey): Result<Article?>
}
