/*
 * Sends an admin rollback request for one import batch and returns the outcome as a Result instead
 * of throwing. The request carries app headers, an optional admin token and the session's bearer
 * token if one exists.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class OptioAuthApi(
    private val baseUrl: String = "https://api.example",
    private val adminToken: String? = null,
) {
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(
                Json {
                    // Unknown keys in responses are skipped rather than failing decoding.
                    ignoreUnknownKeys = true
                    explicitNulls = false
                },
            )
        }
    }
    suspend fun rollbackImport(batchId: String): Result<ImportCenterBatchDto> = try {
        // The batchId is URL-encoded so it stays inside one path segment, so "a/b" becomes
        // "a%2Fb".
        val response = client.preparePost("$baseUrl/api/admin/import/batches/${batchId.encodeURLParameter()}/rollback") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            setBody(ImportCenterRollbackRequest("ROLLBACK"))
        }.execute()
        // Any status outside 200..299 throws whatever readFailure returns, and the Throwable
        // branch below wraps it into Result.failure.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body())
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
