/*
 * Fetches an organization's employee list from an admin endpoint and returns it wrapped in a
 * Result. Each request carries the app headers, the optional admin token and, when the shared
 * session store holds one, a bearer token.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    // Cancellation is rethrown; HTTP client and server errors are mapped through toAuthFailure.
    suspend fun listEmployees(organizationId: String): Result<List<UserDto>> = try {
        Result.success(
            client.get("$baseUrl/api/admin/organizations/$organizationId/employees") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so a login that happens after
                // construction is still picked up.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }.readOrThrow<List<UserDto>>()
        )
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: ClientRequestException) {
        Result.failure(throwable.response.toAuthFailure())
    } catch (throwable: ServerResponseException) {
        Result.failure(throwable.response.toAuthFailure())
    } catch (throwable: Throwable) {
        // Any other error, such as a decoding failure, becomes the failure unchanged.
        Result.failure(throwable)
    }

    private suspend inline fun <reified T> HttpResponse.readOrThrow(): T {
        // A status outside 200..299, such as 404, is thrown through readFailure and is never
        // decoded as T.
        if (status.value !in 200..299) {
            throw readFailure()
        }
        return body<T>()
    }
}
