/*
 * Builds a Ktor request from a builder block, runs it, and returns the outcome as a Result instead
 * of throwing an exception.
 */
package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.ServerResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement

suspend inline fun <reified T> HttpClient.requestWithResult(crossinline block : HttpRequestBuilder.() -> kotlin.Unit ): Result<T> {
    return try {
        val request = HttpRequestBuilder().also {block(it)}
        val statement = HttpStatement(request, this)
        // The reified T decides how far the call goes: HttpStatement returns the statement without
        // running it, HttpResponse runs it and returns the raw response, and any other type runs
        // it and decodes the body into T.
        val result = when(T::class) {
            HttpStatement::class -> statement as T
            HttpResponse::class -> statement.execute() as T
            else -> {
                // execute completes the response after the block, even when receive throws.
                statement.execute { response ->
                    response.call.receive <T> ()
                }
            }
        }

        Result.success(result)
    }
    catch (e : ClientRequestException) {
        Result.failure(e)
    }
    catch (e : ServerResponseException) {
        Result.failure(e)
    }
    catch(e : Exception) {
        Result.failure(e)
    }
}
