/*
 * Holds one serializable test question answer: the question text, up to six option texts and the
 * selected choice; questions() turns the option fields into letter-text pairs.
 */
package com.caltebex.kinesiology.cloudserv

import kotlinx.serialization.Serializable

@Serializable
data class TestAnswer(
    var choice: String? = null,
    val enrollmentId: Long? = null,
    override val id: Long? = null,
    val questionOptionA: String? = null,
    val questionOptionB: String? = null,
    val questionOptionC: String? = null,
    val questionOptionD: String? = null,
    val questionOptionE: String? = null,
    val questionOptionF: String? = null,
    val questionBody: String? = null,
    val questionId: Long? = null,
    val status: String? = null,
    override val version: Int? = null
) : CloudServModel {
    /**
     * Missing options are dropped, so list positions need not match letters: with only A and C
     * set, the result is [(A, textA), (C, textC)], in A-to-F order.
     */
    fun questions(): List<Pair<TestChoice,String>> {
        return listOf(
            Pair(TestChoice.A, questionOptionA),
            Pair(TestChoice.B, questionOptionB),
            Pair(TestChoice.C, questionOptionC),
            Pair(TestChoice.D, questionOptionD),
            Pair(TestChoice.E, questionOptionE),
            Pair(TestChoice.F, questionOptionF)
        ).mapNotNull { pair ->
            pair.second?.let { Pair(pair.first, it) }
        }
    }
}
