/*
 * Sends a branch upsert to the branches endpoint with the session token and wraps the outcome in a
 * Result. Non-2xx statuses, client-raised HTTP errors and any other throwable become failures,
 * while cancellation propagates.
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
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun saveBranch(request: UpsertBranchRequest): Result<BranchDto> = try {
        // A missing token throws IllegalStateException before any request, ending as a failure in
        // the final catch.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.post("$baseUrl/api/branches") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }

        // Covers responses the client returns without throwing, such as when expectSuccess is off.
        if (!response.status.isSuccess()) {
            throw response.readFailure()
        }
        Result.success(response.body<BranchDto>())
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates; it must come before the Throwable catch.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP errors raised by the client are turned into auth failures
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
