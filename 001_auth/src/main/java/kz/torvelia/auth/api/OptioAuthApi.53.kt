/*
 * Fetches an organization's import-center export from the admin API and returns it as a Result
 * instead of throwing. Any HTTP, transport or decoding error becomes a failure, and only coroutine
 * cancellation escapes.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {
    suspend fun exportImportCenterData(
        organizationId: String,
        entityType: String,
        templateOnly: Boolean = false,
    ): Result<ImportCenterExportDto> = try {
        // The query string is built by hand, so the two string arguments are URL-encoded and the
        // boolean is appended as true or false.
        val path = "/api/admin/import/export" +
            "?organizationId=" + organizationId.encodeURLParameter() +
            "&entityType=" + entityType.encodeURLParameter() +
            "&templateOnly=" + templateOnly
        val response = client.prepareGet("$baseUrl$path") {
            optioAppHeaders()
            // Both headers are optional and independent, so a request may carry the admin token,
            // the current session's bearer token, both, or neither.
            adminToken?.let { header("X-Api-Token", it) }
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }.execute()
        // A non-2xx status is thrown so that the catch blocks below turn it into a failure Result.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<ImportCenterExportDto>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (t: Throwable) {
        Result.failure(t)
    }

}
