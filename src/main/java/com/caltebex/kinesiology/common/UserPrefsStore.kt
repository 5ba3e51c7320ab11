/*
 * Looks up and stores a string preference by key; values may be null.
 */
package com.caltebex.kinesiology.common

interface UserPrefsStore {
    fun preference(key: String): String?

    fun storePreference(key: String, value: String?)
}
