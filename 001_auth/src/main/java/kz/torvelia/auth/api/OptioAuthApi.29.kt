/*
 * Fetches the branch list with the current session token, returning every outcome except
 * cancellation as a Result.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun listBranches(): Result<List<BranchDto>> = try {
        // Without a token, error() throws IllegalStateException, which the last catch turns into a
        // failure before any request.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")
        val response = client.get("$baseUrl/api/branches") {
            optioAppHeaders()
            bearerAuth(token)
        }
        // Non-2xx statuses are thrown so the catch branches below handle them.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<List<BranchDto>>())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than becoming a failure.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
