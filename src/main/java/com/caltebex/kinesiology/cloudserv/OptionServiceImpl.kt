/*
 * Fetches an option list over HTTP with a Ktor client built once per instance from the given auth
 * provider. The response body is decoded into a ListResult of Option. Any exception thrown while
 * building or sending the request, or while decoding the response, is caught and returned as a
 * failed Result instead of propagating.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.request
import io.ktor.client.request.url

class OptionServiceImpl(keyProvider: CloudServAuthProvider): OptionService {
    companion object {
        const val OPTION_MODULE = "option.cm"
    }
    private val httpClient: HttpClient = KtorClientFactory.build(keyProvider)
    override suspend fun listOptions(
        listName: String,
        page: ListResultPage
    ): Result<ListResult<Option>> {
        return try {
            val result = httpClient.request<ListResult<Option>> {
                // The list name is handed to actionPath under the key "list" for the option
                // module's "list" action.
                url(CloudServ.actionPath(OPTION_MODULE, "list", mapOf("list" to listName)))
            }
            Result.success(result)
        } catch (e: ClientRequestException) {
            Result.failure(e)
        } catch (e: ServerResponseException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
