/*
 * Loads the admin release center over HTTP, sending app headers, an optional API token and the
 * session's bearer token, and reports every failure except cancellation as a Result.failure
 * instead of throwing.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.util.concurrent.CancellationException

// This file shows part of the OptioAuthApi class: the call that loads the admin release center and maps its failures.
// Used here, declared in other parts:
//   private suspend fun HttpResponse.toAuthFailure(): Throwable
//   private suspend fun HttpResponse.readFailure(): BackendApiException
class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun getAdminReleaseCenter(): Result<AdminReleaseCenterDto> = try {
        val response = client.get(
            urlString = "$baseUrl/api/admin/releases",
        ) {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The token is read from the current session at call time, so with no session the
            // request goes without a bearer header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // A non-2xx status is thrown so that the catch blocks below turn it into a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<AdminReleaseCenterDto>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // Ktor throws these when response validation is on, and both 4xx and 5xx are mapped
        // through toAuthFailure.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
