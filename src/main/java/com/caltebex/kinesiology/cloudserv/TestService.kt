/*
 * Suspending calls, keyed by enrollment id, that start a test, submit its answers for marking, and
 * page through stored answers or per-answer results; each call wraps its outcome in a Result.
 */
package com.caltebex.kinesiology.cloudserv

interface TestService {
    suspend fun beginTest(enrollmentId: Long): Result<ValidationResult<ListResult<TestAnswer>>>
    suspend fun endTest(enrollmentId: Long, answers: List<TestAnswer>): Result<ValidationResultWithMeta<ValidationResultMessage, TestResults>>

    suspend fun listTestResultsAnswers(
            enrollmentId: Long,
            page: ListResultPage
    ): Result<ListResult<TestResultAnswer>>
    suspend fun listAnswers(
            enrollmentId: Long,
            page: ListResultPage
    ): Result<ListResult<TestAnswer>>
}
