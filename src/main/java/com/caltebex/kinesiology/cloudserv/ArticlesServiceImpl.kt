/*
 * Fetches articles from the CloudServ article module over HTTP, building each URL with
 * CloudServ.actionPath from the module name, an action and query parameters. Ktor deserializes
 * each response into the result type, and any exception a request throws is returned as
 * Result.failure.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url

internal class ArticlesServiceImpl(accessKeyProvider: CloudServAuthProvider): ArticlesService {

    /**
     * Built once per service instance from the given auth provider and shared by both calls.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    companion object {
        const val MODULE = "article.cm"
    }

    override suspend fun listArticles(
        categories: List<String>,
        page: ListResultPage
    ): Result<ListResult<Article>> {
        return try {
            // Categories travel as one comma-joined parameter, so ["a", "b"] becomes
            // f_categories=a,b.
            Result.success(httpClient.request<ListResult<Article>> { url(CloudServ.actionPath(MODULE, "list", mapOf("f_categories" to categories.joinToString(",")))) })
        } catch(e: ClientRequestException) {
            Result.failure(e)
        } catch(e: ServerResponseException) {
            Result.failure(e)
        } catch(e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun viewArticle(key: ArticleKey): Result<Article> {
        // Each key variant yields exactly one query parameter, either id or shortCode.
        val params = when (key) {
            is ArticleKey.Id -> mapOf("id" to key.id.toString())
            is ArticleKey.ShortCode -> mapOf("shortCode" to key.code)
        }
        return try {
            Result.success(httpClient.request<Article> { url(CloudServ.actionPath(MODULE, "view", params )) })
        } catch(e: ClientRequestException) {
            Result.failure(e)
        } catch(e: ServerResponseException) {
            Result.failure(e)
        } catch(e: Exception) {
            Result.failure(e)
        }
    }

}
