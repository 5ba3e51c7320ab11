/*
 * Process-wide Ktor cookie store that holds at most one JSESSIONID cookie behind a coroutine mutex
 * and returns it for every request URL regardless of host or path; callers reach it through the
 * lazily created singleton and can drop the session with clear.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.features.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.LazyThreadSafetyMode

class JSessionIdStorage private constructor() : CookiesStorage {
    private val mutex = Mutex()
    private val container: MutableList<Cookie> = mutableListOf()

    // Keeps only the most recent JSESSIONID cookie; all other cookies are ignored.
    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        if (cookie.name != "JSESSIONID") return
        mutex.withLock {
            container.clear()
            container.add(cookie)
        }
    }

    suspend fun clear(){
        mutex.withLock { container.clear() }
    }

    override fun close() {}

    override suspend fun get(requestUrl: Url): List<Cookie> =
            mutex.withLock { container.takeIf { it.isNotEmpty() }?.toList() ?: listOf() }

    companion object {
        private const val TAG = "JSessionIdStorage"

        val INSTANCE: JSessionIdStorage by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { JSessionIdStorage() }
    }
}
