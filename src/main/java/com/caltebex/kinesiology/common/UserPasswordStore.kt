/*
 * Looks up and stores a password by key; a lookup may yield null.
 */
package com.caltebex.kinesiology.common

interface UserPasswordStore {
    fun password(key: String): String?

    fun storePassword(key: String, value: String?)
}
