/*
 * Fetches outlets from a remote service over an authenticated HTTP client and returns each outcome
 * as a Kotlin Result. Both methods build the request URL with CloudServ.actionPath from the module
 * constant, an action name and query parameters. Each method lets Ktor deserialize the response
 * into the declared type and turns any caught exception into a failure.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url

class OutletsServiceImpl(
    keyProvider: CloudServAuthProvider
) : OutletsService {
    /**
     * Built once per instance from keyProvider and shared by both methods.
     */
    private val httpClient: HttpClient = KtorClientFactory.build(keyProvider)

    override suspend fun listOutlets(
        categories: List<String>,
        page: ListResultPage
    ): Result<ListResult<Outlet>> =
        try {
            // The declared type tells Ktor what to deserialize the body into, and categories are
            // comma-joined, so ["a","b"] becomes "a,b".
            val result: ListResult<Outlet> =
                httpClient.request {
                    url(
                        CloudServ.actionPath(
                            OUTLET_MODULE,
                            "list",
                            mapOf("categories" to categories.joinToString(","))
                        )
                    )
                }
            Result.success(result)
        } catch (ex: ClientRequestException) {
            Result.failure(ex)
        } catch (ex: ServerResponseException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            Result.failure(ex)
        }

    override suspend fun viewOutlet(
        id: Long
    ): Result<Outlet> =
        try {
            // The id is sent as its decimal string, so 42 becomes "42".
            val outlet: Outlet =
                httpClient.request {
                    url(
                        CloudServ.actionPath(
                            OUTLET_MODULE,
                            "view",
                            mapOf("id" to id.toString())
                        )
                    )
                }
            Result.success(outlet)
        } catch (ex: ClientRequestException) {
            Result.failure(ex)
        } catch (ex: ServerResponseException) {
            Result.failure(ex)
        } catch (ex: Exception) {
            Result.failure(ex)
        }

    companion object {
        /**
         * Module segment passed to actionPath for both the list and view actions.
         */
        const val OUTLET_MODULE = "outlet.cm"
    }
}
