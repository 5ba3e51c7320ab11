/*
 * Fetches the explore node list over HTTP from a fixed JSON path under the root URL and resolves
 * relative image paths against that same root. Any exception from the request or from decoding is
 * returned as a Result failure instead of being thrown.
 */
package com.caltebex.kinesiology.explore

import com.caltebex.kinesiology.cloudserv.KtorClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import kotlin.Result

class HTTPExploreConfigService(private val rootUrl: String) : ExploreConfigService {

    /**
     * One client per service instance, built by the shared factory.
     */
    private val httpClient: HttpClient = KtorClientFactory.build()

    /**
     * Plain string join: root R and path "img/a.png" give "R/img/a.png", and a path with a leading
     * slash gives a double slash.
     */
    override fun absoluteImagePath(path: String): String = "$rootUrl/$path"

    override suspend fun listNodes(): Result<List<ExploreConfigNode>> =
        try {
            val builder = HttpRequestBuilder()
            builder.url("$rootUrl/explore.json")
            val statement = HttpStatement(builder, httpClient)
            // receive sends the request and decodes the body into the node list in one step.
            Result.success(statement.receive<List<ExploreConfigNode>>())
        } catch (e: ClientRequestException) {
            Result.failure(e)
        } catch (e: ServerResponseException) {
            Result.failure(e)
        } catch (e: Exception) {
            // This catch-all turns every other Exception, including decoding errors, into a
            // failure as well.
            Result.failure(e)
        }
}
