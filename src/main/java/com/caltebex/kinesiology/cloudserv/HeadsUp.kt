/*
 * Wraps a decoded JSON object and exposes selected keys as properties, computed on each read and
 * null when the key is absent.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.text.toLongOrNull

@Serializable(HeadsUpSerializer::class)
class HeadsUp(val map: Map<String, JsonElement>) {

    /**
     * Only an unquoted JSON number parses here; a string element's toString keeps its quotes, so
     * toLongOrNull returns null.
     */
    val userId: Long?
        get() = map["userId"]?.toString()?.toLongOrNull()

    val articlesHash: String?
        get() = map["articles.hash"]?.toString()

    val userEnrollmentsHash: String?
        get() = map["user.enrollments.hash"]?.toString()

    val fingerModesHash: String?
        get() = map["fingermodes.hash"]?.toString()

    val outletsHash: String?
        get() = map["outlets.hash"]?.toString()

    val userVersion: String?
        get() = map["userVersion"]?.toString()
}
