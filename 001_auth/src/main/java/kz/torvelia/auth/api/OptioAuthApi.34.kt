/*
 * Sends a warehouse upsert to the backend and wraps the outcome in a Result. The token is read
 * from the shared session store at call time, so a session must exist first.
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

    // Posts the warehouse with the session bearer token; any failure except cancellation becomes a failed Result.
    suspend fun saveWarehouse(request: UpsertWarehouseRequest): Result<WarehouseDto> {
        return try {
            // A missing session or null token throws here and comes back as a failed Result from
            // the final catch.
            val token = OptioSessionStore.context.value?.token
                ?: throw IllegalStateException("Session token is missing")
            val response = client.post("$baseUrl/api/warehouses") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // A non-2xx status, such as 404, throws what readFailure returns, so the body is never
            // decoded.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<WarehouseDto>())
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

}
