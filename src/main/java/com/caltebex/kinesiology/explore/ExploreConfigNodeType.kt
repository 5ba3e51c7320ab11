/*
 * Maps type strings to the known explore node kinds.
 */
package com.caltebex.kinesiology.explore

enum class ExploreConfigNodeType(private val value: String) {
    ABOUT("about"),
    ARTICLE("article"),
    ARTICLES("articles"),
    FEEDBACK("feedback");

    companion object {
        /**
         * Matching ignores case, so "Article" gives ARTICLE, and an unknown string returns null
         * instead of throwing.
         */
        fun fromString(s: String): ExploreConfigNodeType? {
            return entries.find { it.value.equals(s, ignoreCase = true) }
        }
    }
}
