/*
 * Fetches the warehouse list from the backend with the current session's token and returns it as a
 * Result. The session is read first, then a GET with app headers and bearer auth is sent, the
 * status is checked, and the body is decoded.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val client: HttpClient,
    private val baseUrl: String,
) {
    // Cancellation is rethrown; HTTP client/server errors are mapped to auth failures,
    // anything else becomes a failed result as is.
    suspend fun listWarehouses(): Result<List<WarehouseDto>> = try {
        // With no context or token, error throws IllegalStateException before any request is sent,
        // which the last catch returns as a failure.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.request {
            url("$baseUrl/api/warehouses")
            optioAppHeaders()
            bearerAuth(token)
            method = HttpMethod.Get
        }

        // A status such as 404 is thrown here, so decoding runs only on 2xx.
        if (response.status.value !in 200..299) throw response.readFailure()

        // A decoding failure also ends in the last catch.
        Result.success(response.body<List<WarehouseDto>>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

}
