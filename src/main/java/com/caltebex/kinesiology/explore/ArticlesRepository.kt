/*
 * Wraps the articles service with a file cache. listArticles returns a cold flow that emits
 * exactly one Result. That result comes from the cache when loadCached is set and an entry exists;
 * otherwise it comes from the service, and a successful list is saved. viewArticle passes the
 * service result through without caching.
 */
package com.caltebex.kinesiology.explore

import com.caltebex.kinesiology.cloudserv.Article
import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.cloudserv.ArticlesCache
import com.caltebex.kinesiology.cloudserv.ArticlesCacheImpl
import com.caltebex.kinesiology.cloudserv.ArticlesService
import com.caltebex.kinesiology.cloudserv.ArticlesServiceImpl
import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.ListResultPage
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ArticlesRepository(
    private val cache: ArticlesCache = ArticlesCacheImpl(
        LocalFolder.OFFLINE.file
    ),
    private val service: ArticlesService =
        ArticlesServiceImpl(UserSession),
    private val headsUpProvider: CloudServHeadsUpProvider = UserSession,
) {
    fun listArticles(category: String?, loadCached: Boolean): Flow<Result<List<Article>>> {
        // The key is built when listArticles is called, not when the flow is collected. It
        // includes the heads-up articlesHash, so a new hash makes older entries unreachable. A
        // null category and a null hash both become empty segments, giving "listArticles--".
        val cacheKey = "listArticles-${category ?: ""}-${headsUpProvider.headsUp?.articlesHash ?: ""}"

        return flow {
            if (loadCached) {
                cache.loadArticles(cacheKey)?.let {
                    emit(Result.success(it))
                    // Ends the flow after the cached emission, so the service is not called.
                    return@flow
                }
            }

            val res = service.listArticles(
                categories = category?.let { listOf(it) } ?: listOf(),
                page = ListResultPage.All()
            )

            if (res.isFailure) {
                emit(Result.failure(res.exceptionOrNull()!!))
            } else {
                // Only non-null items are cached. Null items emit an empty list but write nothing.
                res.getOrThrow().items?.let { cache.saveArticles(cacheKey, it) }
                emit(Result.success(res.getOrThrow().items ?: listOf()))
            }
        }
    }

    /**
     * Each collection calls the service again, because nothing here is cached.
     */
    fun viewArticle(key: ArticleKey) = flow {
        emit(service.viewArticle(key))
    }
}
