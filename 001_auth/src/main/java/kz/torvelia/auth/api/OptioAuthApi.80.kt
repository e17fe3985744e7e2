/*
 * Wraps authenticated GET, POST and DELETE calls into Kotlin Result values. Each helper reads the
 * current session token, sends the request with the app headers and a bearer token, and decodes a
 * 2xx body into the reified Response type. A non-2xx status or a thrown client or server response
 * exception becomes a failure built from the response. Any other error, including a missing token,
 * becomes a failure as it is, and only cancellation escapes.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * baseUrl and each path are joined by plain concatenation, so "base/api" plus "/me" gives
 * "base/api/me" with no slash added or removed.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    private suspend inline fun <reified Response> authenticatedGet(path: String): Result<Response> =
        try {
            // The token is read afresh on every call. A null context or token throws
            // IllegalStateException here, which the last catch turns into a failed Result before
            // any request is sent.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                bearerAuth(token)
            }
            // A status such as 404 or 302 fails here even when the client itself did not throw,
            // with readFailure building the error from the response.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            // A thrown client error is converted through its response rather than returned as the
            // raw exception.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // This catch also covers the missing-token error and body decoding failures.
            Result.failure(error)
        }

    private suspend inline fun <reified Request, reified Response> authenticatedPost(
        path: String,
        request: Request,
    ): Result<Response> =
        try {
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.post(baseUrl + path) {
                // The JSON content type is set so that the body below is sent as JSON.
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    private suspend inline fun <reified Response> authenticatedDelete(path: String): Result<Response> =
        try {
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.delete(baseUrl + path) {
                optioAppHeaders()
                bearerAuth(token)
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            // As with GET, the body is decoded into Response, so the chosen type must match what
            // the server returns on delete.
            Result.success(response.body<Response>())
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
}
