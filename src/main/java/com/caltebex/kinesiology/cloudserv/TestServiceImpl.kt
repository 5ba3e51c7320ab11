/*
 * Calls the remote enrollment module over HTTP to start a test, submit its answers and list
 * answers and results. Each method builds its URL with CloudServ.actionPath from the enrollment
 * module constant and an action name. It sends the request through one shared Ktor client and
 * wraps the decoded response in a Result.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.request
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class TestServiceImpl(
    accessKeyProvider: CloudServAuthProvider
) : TestService {
    /**
     * Built once per instance from the auth provider, so all four calls share the same configured
     * client.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    // POST {id: <enrollmentId>}
    // Response: validation result wrapping the list of test answers
    override suspend fun beginTest(enrollmentId: Long): Result<ValidationResult<ListResult<TestAnswer>>> {
        return try {
            val validationResult = httpClient.post<ValidationResult<ListResult<TestAnswer>>>(
                CloudServ.actionPath(EnrollmentsServiceImpl.ENROLLMENT_MODULE, "begintest", emptyMap())
            ) {
                // The id is sent as a string in a map body, so 42 becomes "42". The action path
                // itself gets no parameters.
                body = mapOf("id" to enrollmentId.toString())
            }
            Result.success(validationResult)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // POST enrollment id with the answers reduced to their identifying fields and choice
    // Response: validation message with the test results as meta
    override suspend fun endTest(
        enrollmentId: Long, answers: List<TestAnswer>
    ): Result<ValidationResultWithMeta<ValidationResultMessage, TestResults>> {
        // This local class is annotated with an explicit serial name so the serializer can
        // identify it.
        @Serializable
        @SerialName("com.caltebex.kinesiology.cloudserv.TestServiceImpl.endTest.Payload")
        data class Payload(val enrollmentId: Long, val answers: List<TestAnswer>)

        return try {
            val validationResult = httpClient.post<ValidationResultWithMeta<ValidationResultMessage, TestResults>>(
                CloudServ.actionPath(EnrollmentsServiceImpl.ENROLLMENT_MODULE, "endtest", emptyMap())
            ) {
                body = Payload(
                    enrollmentId = enrollmentId,
                    answers = answers.map {
                        // Each answer is rebuilt from only choice, enrollmentId, id, questionId
                        // and version, so any other TestAnswer properties keep their constructor
                        // defaults.
                        TestAnswer(
                            choice = it.choice,
                            enrollmentId = it.enrollmentId,
                            id = it.id,
                            questionId = it.questionId,
                            version = it.version
                        )
                    }
                )
            }
            Result.success(validationResult)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // GET list of test answers for the enrollment
    override suspend fun listAnswers(enrollmentId: Long, page: ListResultPage): Result<ListResult<TestAnswer>> {
        return try {
            // Without a method block, Ktor's request defaults to GET. The enrollment id, for
            // example 7, goes in as the "enrollmentId" action parameter.
            val listResult = httpClient.request<ListResult<TestAnswer>>(
                CloudServ.actionPath(EnrollmentsServiceImpl.ENROLLMENT_MODULE, "listanswers", mapOf("enrollmentId" to enrollmentId.toString()))
            )
            Result.success(listResult)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // GET list of test result answers for the enrollment
    override suspend fun listTestResultsAnswers(
        enrollmentId: Long, page: ListResultPage
    ): Result<ListResult<TestResultAnswer>> {
        return try {
            // Follows the same pattern as listAnswers, but uses the "listtestresults" action and
            // decodes TestResultAnswer items.
            val listResult = httpClient.request<ListResult<TestResultAnswer>>(
                CloudServ.actionPath(
                    EnrollmentsServiceImpl.ENROLLMENT_MODULE, "listtestresults", mapOf("enrollmentId" to enrollmentId.toString())
                )
            )
            Result.success(listResult)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
