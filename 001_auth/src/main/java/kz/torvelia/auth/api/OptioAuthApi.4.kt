/*
 * Sends an admin request to retry a background job and wraps the outcome in a Result instead of
 * throwing. The request carries the app headers, the admin token when one is configured and the
 * current session's bearer token, with a JSON body copied from the job's fields. Error statuses
 * and client exceptions become failed results, while coroutine cancellation is rethrown.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

/**
 * HTTP calls to the auth backend.
 */
class OptioAuthApi(
    private val baseUrl: String,
    private val adminToken: String?,
    private val client: HttpClient,
) {

    suspend fun retryAdminJob(job: AdminJobDto): Result<AdminJobRetryResultDto> {
        return try {
            val response = client.post("$baseUrl/api/admin/jobs/retry") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read when the request is built, so with no session the call
                // goes out without an Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(
                    AdminJobRetryRequest(
                        job.organizationId,
                        job.type,
                        job.id,
                        job.retryIdempotencyKey,
                        job.branchId,
                        job.userId,
                        job.billingDate,
                    ),
                )
            }
            // Any status outside 2xx, such as 409, is thrown here and comes back through the
            // catches below as a failed Result.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<AdminJobRetryResultDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw cancelled
        } catch (error: ClientRequestException) {
            // 4xx and 5xx exceptions raised by the client's own validation are turned into
            // failures from their response.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Network errors, body parsing errors and anything else end up here unchanged.
            Result.failure(error)
        }
    }
}
