/*
 * Reads the whole set of favorite enrollment ids, or replaces it in one call.
 */
package com.caltebex.kinesiology.common

interface UserFavoriteEnrollmentIdsStore {
    val favoriteEnrollmentIds: Set<Long>

    fun storeFavoriteEnrollmentIds(ids: Set<Long>)
}
