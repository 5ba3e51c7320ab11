/*
 * Serves purchase lists and per-product attachment lists by returning cold flows that emit exactly
 * one Result each time they are collected. When the caller asks for cached data and the cache has
 * an entry, that entry is emitted and the service is never called. Otherwise the service is
 * queried, and on success its items are written to the cache under the same key before being
 * emitted.
 */
package com.caltebex.kinesiology.study

import com.caltebex.kinesiology.cloudserv.ProductAttachment
import com.caltebex.kinesiology.cloudserv.Purchase
import com.caltebex.kinesiology.cloudserv.PurchasesCache
import com.caltebex.kinesiology.cloudserv.PurchasesCacheImpl
import com.caltebex.kinesiology.cloudserv.PurchasesService
import com.caltebex.kinesiology.cloudserv.PurchasesServiceImpl
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PurchasesRepository(
    private val service: PurchasesService = PurchasesServiceImpl(UserSession),
    private val cache: PurchasesCache = PurchasesCacheImpl(LocalFolder.OFFLINE.file),
) {

    companion object {
        private const val PURCHASES_CACHE_KEY = "purchases"
    }

    /**
     * The cache is only read when loadCached is true, so passing false always goes to the service
     * and overwrites the stored list.
     */
    fun fetchPurchases(loadCached: Boolean): Flow<Result<List<Purchase>>> = flow {
        if (loadCached) {
            val cached = cache.loadPurchases(PURCHASES_CACHE_KEY)
            if (cached != null) {
                emit(Result.success(cached))
                // Returning here skips the network call entirely.
                return@flow
            }
        }

        val result = service.listPurchases().getOrElse {
            // A service failure is emitted as-is and leaves any earlier cache entry untouched.
            emit(Result.failure(it))
            return@flow
        }
        // Null items are not cached, yet the caller still receives an empty list.
        result.items?.let { cache.savePurchases(PURCHASES_CACHE_KEY, it) }
        emit(Result.success(result.items ?: emptyList()))
    }

    fun fetchCachedPurchase(id: Long): Flow<Result<Purchase>> = flow {
        // Reads only the cache and never the service, so this fails until fetchPurchases has saved
        // a list containing this id.
        val purchase = cache.loadPurchases(PURCHASES_CACHE_KEY)?.find { it.id == id }
        if (purchase != null) {
            emit(Result.success(purchase))
        } else {
            emit(Result.failure(Exception("Purchase data not available")))
        }
    }

    fun fetchProductAttachments(productId: Long, loadCached: Boolean): Flow<Result<List<ProductAttachment>>> {
        // Each product gets its own entry, for example productId 42 uses "ProductAttachments-42".
        val cacheKey = "ProductAttachments-$productId"
        return flow {
            if (loadCached) {
                val cached = cache.loadProductAttachments(cacheKey)
                if (cached != null) {
                    emit(Result.success(cached))
                    return@flow
                }
            }

            val result = service.listProductAttachments(productId).getOrElse {
                emit(Result.failure(it))
                return@flow
            }
            result.items?.let { cache.saveProductAttachments(cacheKey, it) }
            emit(Result.success(result.items ?: emptyList()))
        }
    }
}
