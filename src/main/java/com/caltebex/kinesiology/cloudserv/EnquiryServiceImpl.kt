package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

/**
 * @see EnquiryService
 */
class EnquiryServiceImpl internal constructor(accessKeyProvider: CloudServAuthProvider) : EnquiryService {
    companion object {
        const val ENQUIRY_MODULE = "enquiry.cm"
    }

    /**
     * The client is built once per instance from the provider, so all requests from this service
     * share it.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(accessKeyProvider)

    /**
     * Adds a new Enquiry.
     *
     * The [enquiry] is posted to the enquiry module's `add` action and the server's [ValidationResult] is returned.
     * Request failures are returned as a failed [Result].
     */
    override suspend fun addEnquiry(
        enquiry: Enquiry
    ): Result<ValidationResult<ValidationResultMessage>> {
        return try {
            val result = httpClient.request<ValidationResult<ValidationResultMessage>> {
                method = HttpMethod.Post
                url(CloudServ.actionPath(ENQUIRY_MODULE, "add", null))
                body = enquiry
            }

            Result.success(result)
        } catch (e: ClientRequestException) {
            // Ktor throws this for 4xx responses.
            Result.failure(e)
        } catch (e: ServerResponseException) {
            // Ktor throws this for 5xx responses.
            Result.failure(e)
        } catch (e: Exception) {
            // Any other failure, such as a network error, is also returned rather than thrown.
            Result.failure(e)
        }
    }
}
