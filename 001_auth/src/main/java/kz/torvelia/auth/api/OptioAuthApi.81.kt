/*
 * Wraps a Ktor HTTP client for calls to an auth backend and returns each outcome as a Kotlin
 * Result instead of throwing. adminGet and adminPost build a request on baseUrl, add the app
 * headers, an optional X-Api-Token and the current session bearer token, then turn a non-2xx
 * status into a BackendApiException through readFailure. Ktor's client and server exceptions are
 * mapped through toAuthFailure, and cancellation is rethrown so coroutine cancellation still
 * propagates. safeCall applies the same mapping to any block.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kz.torvelia.core.i18n.BackendApiException
import kz.torvelia.core.i18n.BackendErrorDetails
import kz.torvelia.core.i18n.parseBackendError
import java.util.concurrent.CancellationException

/**
 * The default client decodes JSON leniently and ignores unknown keys, so extra response fields do
 * not fail decoding.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; isLenient = true })
        }
    },
) {

    // Inline and reified so that body<Response>() keeps the concrete response type at each call
    // site.
    private suspend inline fun <reified Response> adminGet(path: String): Result<Response> {
        return try {
            val response = client.request(baseUrl + path) {
                method = HttpMethod.Get
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The token is read from the session store on every call; with no context or
                // token, no Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // With Ktor's default expectSuccess off, non-2xx replies do not throw, so this check
            // is what rejects them; the thrown exception is then caught by the Throwable branch
            // and returned as a failure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private suspend inline fun <reified Request, reified Response> adminPost(
        path: String,
        request: Request,
    ): Result<Response> {
        return try {
            val response = client.request(baseUrl + path) {
                method = HttpMethod.Post
                // The JSON content type lets ContentNegotiation serialize the request body.
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private suspend inline fun <T> safeCall(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private suspend fun HttpResponse.toAuthFailure(): Throwable = BackendApiException(
        parseBackendError(bodyAsText(), status.value),
    )

    private suspend fun HttpResponse.readFailure(): BackendApiException {
        val responseBody = bodyAsText()
        return readFailure(responseBody)
    }

    private fun HttpResponse.readFailure(responseBody: String): BackendApiException {
        val contentType = headers[HttpHeaders.ContentType].orEmpty()
        // HTML responses carry no backend error payload; only the status is kept.
        val htmlGatewayError = contentType.contains("text/html", ignoreCase = true) ||
            responseBody.trimStart().startsWith("<")
        // For example, a 502 with an HTML body yields details with null fields and status 502, and
        // parseBackendError is not called.
        val details = if (htmlGatewayError) {
            BackendErrorDetails(null, null, status.value)
        } else {
            parseBackendError(responseBody, status.value)
        }
        return BackendApiException(details)
    }
}
