package com.caltebex.kinesiology.cloudserv

import io.ktor.client.HttpClient
import io.ktor.client.features.HttpResponseValidator
import io.ktor.client.features.ResponseException
import io.ktor.client.features.cookies.HttpCookies
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

/**
 * Builds the HTTP clients of the CloudServ services: JSON bodies, the JSESSIONID cookie, the
 * provider's access key on every request and its LoggedIn response header handed back to it.
 */
object KtorClientFactory {
    const val ACCESS_KEY_HEADER = "AccessKey"
    const val LOGGED_IN_HEADER = "LoggedIn"

    fun build(authProvider: CloudServAuthProvider? = null): HttpClient = HttpClient {
        // 4xx and 5xx responses throw ClientRequestException and ServerResponseException.
        expectSuccess = true
        install(JsonFeature) {
            serializer = KotlinxSerializer(Json { ignoreUnknownKeys = true })
        }
        install(HttpCookies) {
            storage = JSessionIdStorage.INSTANCE
        }
        defaultRequest {
            // The JSON feature serializes a body only when the request says it is JSON.
            contentType(ContentType.Application.Json)
            authProvider?.accessKey?.let { header(ACCESS_KEY_HEADER, it) }
        }
        HttpResponseValidator {
            validateResponse { response -> passLoggedIn(response, authProvider) }
            // The success check throws first on 4xx and 5xx, so those responses come through the
            // exception.
            handleResponseException { cause -> (cause as? ResponseException)?.response?.let { passLoggedIn(it, authProvider) } }
        }
    }

    private fun passLoggedIn(response: HttpResponse, authProvider: CloudServAuthProvider?) {
        response.headers[LOGGED_IN_HEADER]?.let { authProvider?.cloudServLoggedInResponseHeader(it.toBoolean()) }
    }
}
