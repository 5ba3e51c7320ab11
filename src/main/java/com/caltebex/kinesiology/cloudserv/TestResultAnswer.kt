/*
 * Serializable per-question result whose fields default to null when absent.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class TestResultAnswer(
    val question: String? = null,
    val isCorrect: Boolean? = null
)
