/*
 * Sends a JSON product upsert to the products endpoint with the current session token as a bearer
 * token, and returns the parsed product or any failure as a Result instead of throwing. Only
 * cancellation escapes, so coroutine cancellation still propagates.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun saveProduct(request: UpsertProductRequest): Result<ProductDto> {
        return try {
            // A missing token throws IllegalStateException before any request, which the final
            // catch turns into Result.failure.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.post("$baseUrl/api/products") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // A status outside 200..299 that the client returned without throwing, such as 302, is
            // thrown via readFailure and wrapped by the Throwable branch.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // 4xx and 5xx exceptions from the client are converted from their response by
            // toAuthFailure.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

}
