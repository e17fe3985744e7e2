/*
 * Wraps two authenticated calls to the auth server, login history and logout, as suspend functions
 * that return Result instead of throwing. Each reads the bearer token from the shared
 * OptioSessionStore context at call time, then adds the app headers and the token. Ktor 4xx and
 * 5xx exceptions are mapped through toAuthFailure. Cancellation is rethrown so coroutine
 * cancellation still propagates.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import kotlin.coroutines.cancellation.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun loginHistory(): Result<List<LoginHistoryDto>> {
        return try {
            // A missing token throws inside the try, so the caller gets a failed Result rather
            // than an exception.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            Result.success(
                client.get("$baseUrl/api/auth/login-history") {
                    optioAppHeaders()
                    bearerAuth(token)
                }.body()
            )
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: ClientRequestException) {
            Result.failure(toAuthFailure(ex.response))
        } catch (ex: ServerResponseException) {
            Result.failure(toAuthFailure(ex.response))
        } catch (ex: Throwable) {
            // Also catches body decoding errors and the missing-token error above.
            Result.failure(ex)
        }
    }

    suspend fun logout(): Result<Unit> {
        return try {
            // Without a session there is nothing to log out on the server.
            val token = OptioSessionStore.context.value?.token ?: return Result.success(Unit)
            val response = client.post("$baseUrl/api/auth/logout") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Only 204 counts as success, so even a 200 is handed to readFailure and ends in the
            // catch blocks below.
            if (response.status != HttpStatusCode.NoContent) {
                throw readFailure(response)
            }
            Result.success(Unit)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: ClientRequestException) {
            Result.failure(toAuthFailure(ex.response))
        } catch (ex: ServerResponseException) {
            Result.failure(toAuthFailure(ex.response))
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }
}
