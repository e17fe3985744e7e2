/*
 * Fetches the admin import catalog over HTTP and returns every outcome as a Result, so callers get
 * the decoded catalog or a failure, and only cancellation escapes as an exception.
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

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient
) {
    suspend fun getImportCenterCatalog(): Result<ImportCenterCatalogDto> = try {
        client.get("$baseUrl/api/admin/import/catalog") {
            optioAppHeaders(this)
            // Both credentials may be sent, and a null admin token or a missing session token
            // simply leaves that header out.
            adminToken?.let { header("X-Api-Token", it) }
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }.let { response ->
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<ImportCenterCatalogDto>())
        }
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed by the Throwable branch below.
        throw cause
    } catch (cause: ClientRequestException) {
        // HTTP errors raised by the client are mapped to auth-specific failures
        Result.failure(cause.response.toAuthFailure())
    } catch (cause: ServerResponseException) {
        Result.failure(cause.response.toAuthFailure())
    } catch (cause: Throwable) {
        // Other errors, such as a body that fails to decode, are returned unchanged.
        Result.failure(cause)
    }

}
