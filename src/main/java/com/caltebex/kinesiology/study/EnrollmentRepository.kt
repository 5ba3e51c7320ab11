/*
 * Serves enrollment lists, unit attachments and single enrollments as cold flows that each emit
 * one Result. Each fetch builds a cache key from its arguments and the session's enrollments hash.
 * It then either returns a cached value without calling the service, or calls the service, stores
 * any non-null payload under that key and emits it. Service failures pass through and are not
 * cached.
 */
package com.caltebex.kinesiology.study

import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.Enrollment
import com.caltebex.kinesiology.cloudserv.EnrollmentCategory
import com.caltebex.kinesiology.cloudserv.EnrollmentsCache
import com.caltebex.kinesiology.cloudserv.EnrollmentsCacheImpl
import com.caltebex.kinesiology.cloudserv.EnrollmentsService
import com.caltebex.kinesiology.cloudserv.EnrollmentsServiceImpl
import com.caltebex.kinesiology.cloudserv.UnitAttachment
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The defaults wire the repository to the shared session and the offline folder; tests or callers
 * can pass other implementations.
 */
class EnrollmentRepository(
    private val service: EnrollmentsService = EnrollmentsServiceImpl(UserSession),
    private val cache: EnrollmentsCache = EnrollmentsCacheImpl(LocalFolder.OFFLINE.file),
    private val headsUpProvider: CloudServHeadsUpProvider = UserSession
) {

    fun fetchEnrollments(
        categories: List<EnrollmentCategory>,
        loadCached: Boolean
    ): Flow<Result<List<Enrollment>>> {
        // The key is fixed when this function is called, not when the flow is collected;
        // categories [A, B] give "enrollments-A-B-" followed by the hash, so a new hash misses
        // older entries.
        val cacheKey = "enrollments-${categories.joinToString("-")}-${headsUpProvider.headsUp?.userEnrollmentsHash.orEmpty()}"
        return flow {
            if (loadCached) {
                cache.loadEnrollments(cacheKey)?.let {
                    emit(Result.success(it))
                    // A cache hit ends the flow here, so the service is not queried.
                    return@flow
                }
            }
            val result = service.listEnrollments(categories)
            if (result.isSuccess) {
                val items = result.getOrThrow().items
                items?.let { cache.saveEnrollments(cacheKey, it) }
                // A null items list is not cached and reaches the collector as an empty list.
                emit(Result.success(items ?: emptyList()))
            } else {
                // isSuccess was false, so the exception is present and the non-null assertion
                // holds.
                emit(Result.failure(result.exceptionOrNull()!!))
            }
        }
    }

    fun fetchUnitAttachments(
        unitId: Long,
        loadCached: Boolean
    ): Flow<Result<List<UnitAttachment>>> {
        val cacheKey = "unitAttachments-$unitId-${headsUpProvider.headsUp?.userEnrollmentsHash.orEmpty()}"
        return flow {
            if (loadCached) {
                cache.loadUnitAttachments(cacheKey)?.let {
                    emit(Result.success(it))
                    return@flow
                }
            }
            val result = service.listUnitAttachments(unitId)
            if (result.isSuccess) {
                val items = result.getOrThrow().items
                items?.let { cache.saveUnitAttachments(cacheKey, it) }
                emit(Result.success(items ?: emptyList()))
            } else {
                emit(Result.failure(result.exceptionOrNull()!!))
            }
        }
    }

    fun fetchEnrollment(
        id: Long,
        loadCached: Boolean
    ): Flow<Result<Enrollment?>> {
        val cacheKey = "enrollment-$id-${headsUpProvider.headsUp?.userEnrollmentsHash.orEmpty()}"
        return flow {
            if (loadCached) {
                cache.loadEnrollment(cacheKey)?.let {
                    emit(Result.success(it))
                    return@flow
                }
            }
            val result = service.viewEnrollment(id)
            if (result.isSuccess) {
                val enrollment = result.getOrThrow()
                enrollment?.let { cache.saveEnrollment(cacheKey, it) }
                // Unlike the list fetches, a null enrollment is emitted as null rather than
                // replaced.
                emit(Result.success(enrollment))
            } else {
                // The failed Result already has the flow's type, so it is re-emitted unchanged.
                emit(result)
            }
        }
    }

}
