/*
 * Serves the heads-up record and a user's profile as one-value flows, each taken from the local
 * cache when allowed and present, or else fetched through the service and cached on success.
 * Profile cache keys include the user version from the provider's current heads-up, so a new
 * version gives a new key and skips older entries.
 */
package com.caltebex.kinesiology.profile

import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.HeadsUp
import com.caltebex.kinesiology.cloudserv.UserCache
import com.caltebex.kinesiology.cloudserv.UserCacheImpl
import com.caltebex.kinesiology.cloudserv.UserProfile
import com.caltebex.kinesiology.cloudserv.UserService
import com.caltebex.kinesiology.cloudserv.UserServiceImpl
import com.caltebex.kinesiology.common.LocalFolder
import com.caltebex.kinesiology.common.UserSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class UserRepository(
    private val service : UserService = UserServiceImpl(UserSession),
    private val cache : UserCache = UserCacheImpl(LocalFolder.OFFLINE.file),
    private val headsUpProvider : CloudServHeadsUpProvider = UserSession
) {
    fun fetchHeadsUp(loadCached: Boolean): Flow<Result<HeadsUp>> = flow {
        val cacheKey = "headsUp"
        // load from cache
        if (loadCached) {
            val cached = cache.loadHeadsUp(cacheKey)
            if (cached != null) {
                emit(Result.success(cached))
                // A cache hit ends the flow after one emission, so the service is not called.
                return@flow
            }
        }
        // fetch from server
        val fromNetwork = service.headsUp()
        // Failed results are not cached but are still emitted, so the collector sees the error.
        if (fromNetwork.isSuccess) {
            cache.saveHeadsUp(cacheKey, fromNetwork.getOrThrow())
        }
        emit(fromNetwork)
    }

    fun fetchUserProfile(userId : Long, loadCached: Boolean): Flow<Result<UserProfile>> {
        // do not download user profile again if userVersion has not changed
        val userVersion = headsUpProvider.headsUp?.userVersion ?: ""
        val cacheKey = "currentUserProfile-$userId-$userVersion"

        return flow {
            // load from cache
            if (loadCached) {
                val cached = cache.loadProfile(cacheKey)
                if (cached != null) {
                    emit(Result.success(cached))
                    return@flow
                }
            }
            // fetch from server
            val fromNetwork = service.viewProfile(userId)
            if (fromNetwork.isSuccess) {
                cache.saveProfile(cacheKey, fromNetwork.getOrThrow())
            }
            emit(fromNetwork)
        }
    }
}
