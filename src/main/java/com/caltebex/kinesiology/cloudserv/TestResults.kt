/*
 * Serializable outcome of a finished test, kept as optional strings; each defaults to null, so
 * fields missing from the serialized input still decode.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class TestResults(
    val correct: String? = null,
    val incorrect: String? = null,
    val unanswered: String? = null,
    val mark: String? = null,
    val pass: String? = null
)
