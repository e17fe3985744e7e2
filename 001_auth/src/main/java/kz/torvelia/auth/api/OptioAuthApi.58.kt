/*
 * Fetches an organization's import batches from an admin endpoint, sending the app headers, an
 * optional API token and the current session's bearer token, and returns the decoded list or the
 * failure as a Result instead of throwing.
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
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {

    suspend fun listImportBatches(organizationId: String): Result<List<ImportCenterBatchDto>> {
        val path = buildString {
            append("/api/admin/import/batches")
            append("?organizationId=")
            // The id is URL-encoded so spaces or ampersands cannot break the query; "a b" is sent
            // as a%20b.
            append(organizationId.encodeURLParameter())
        }

        return try {
            val response = client.get("$baseUrl$path") {
                optioAppHeaders()
                adminToken?.let { token -> header("X-Api-Token", token) }
                // The session token is read on every call; a null context or token sends no
                // Authorization header.
                OptioSessionStore.context.value?.token?.let { token -> bearerAuth(token) }
            }
            // Any non-2xx status, such as 302, is turned into a thrown failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body())
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate instead of becoming a failed result.
            throw cancelled
        } catch (error: ClientRequestException) {
            // Client 4xx and server 5xx exceptions carry the response, which toAuthFailure
            // converts.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Network and body-decoding errors become failed results here.
            Result.failure(error)
        }
    }

}
