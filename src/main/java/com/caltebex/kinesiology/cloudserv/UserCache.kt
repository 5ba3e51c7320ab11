package com.caltebex.kinesiology.cloudserv

/**
 * Cache for [User], [UserProfile] and [HeadsUp] entries.
 */
interface UserCache {
    /**
     * Loads [User] under given cache key.
     *
     * @param key cache key.
     * @return [User] for given cache key or null if there is no entry for this key.
     */
    suspend fun loadUser(key: String): User?

    /**
     * Saves [User] under given cache key.
     *
     * @param key cache key.
     * @param value [User] to save.
     */
    suspend fun saveUser(key: String, value: User?)

    /**
     * Loads [UserProfile] under given cache key.
     *
     * @param key cache key.
     * @return [UserProfile] for given cache key or null if there is no entry for this key.
     */
    suspend fun loadProfile(key: String): UserProfile?

    /**
     * Saves [UserProfile] under given cache key.
     *
     * @param key cache key.
     * @param value [UserProfile] to save.
     */
    suspend fun saveProfile(key: String, value: UserProfile?)

    /**
     * Loads [HeadsUp] under given cache key.
     *
     * @param key cache key.
     * @return [HeadsUp] for given cache key or null if there is no entry for this key.
     */
    suspend fun loadHeadsUp(key: String): HeadsUp?

    /**
     * Saves [HeadsUp] under given cache key.
     *
     * @param key cache key.
     * @param value [HeadsUp] to save.
     */
    suspend fun saveHeadsUp(key: String, value: HeadsUp?)
}
