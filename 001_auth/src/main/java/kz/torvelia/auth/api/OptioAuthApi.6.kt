/*
 * Wraps two backend calls as suspend functions returning Result: loading demo data and checking a
 * saved login at startup; both rethrow coroutine cancellation and turn other errors into failures.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

internal class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val savedSessionRequestTimeoutMillis: Long
) {
    suspend fun loadDemoData(): Result<DemoSeedSummaryDto> = try {
        Result.success(
            client.post("$baseUrl/api/demo/load") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
            }.body<DemoSeedSummaryDto>()
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of becoming a failed Result.
        throw e
    } catch (e: ClientRequestException) {
        // Error responses become failures built from their response; other throwables are returned
        // as they are.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun validateSavedSession(credentials: SavedLoginCredentials): Result<UserDto> = try {
        // A blank token fails here and ends up as the generic message below.
        require(credentials.sessionToken.isNotBlank())
        // A null response means the request did not finish within the timeout.
        val response = withSavedSessionRequestTimeout(savedSessionRequestTimeoutMillis) {
            client.get("$baseUrl/api/auth/session") {
                optioAppHeaders()
                bearerAuth(credentials.sessionToken)
            }
        } ?: error("Saved session validation exceeded the startup timeout")
        // 401 is singled out as expiry; every other non-200 status, such as 500, fails the check
        // below.
        if (response.status == HttpStatusCode.Unauthorized) throw SavedSessionExpiredException()
        check(response.status == HttpStatusCode.OK)
        val user: UserDto = response.body()
        // The returned user must match the stored user and organization ids and be active;
        // otherwise the generic failure results.
        check(user.id == credentials.userId && user.organizationId == credentials.organizationId && user.isActive)
        Result.success(user)
    } catch (e: CancellationException) {
        throw e
    } catch (e: SavedSessionExpiredException) {
        Result.failure(e)
    } catch (e: Exception) {
        Result.failure(IllegalStateException(
            "Не удалось подтвердить сессию. Проверьте соединение или войдите паролем."
        ))
    }
}
