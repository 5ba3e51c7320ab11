/*
 * Names an article either by numeric id or by short code, and renders either as plain text.
 */
package com.caltebex.kinesiology.cloudserv

sealed class ArticleKey {
    data class Id(val id: Long) : ArticleKey()
    data class ShortCode(val code: String) : ArticleKey()

    final override fun toString(): String = when (this) {
        is Id -> id.toString()
        is ShortCode -> code
    }

    companion object {
        /**
         * Any Long-parsable string becomes Id, so "42" gives Id(42) while "abc" gives ShortCode.
         */
        fun fromString(s: String): ArticleKey =
            s.toLongOrNull()?.let { Id(it) } ?: ShortCode(s)
    }
}
