/*
 * Calls the backend endpoint that completes a temporary-password flow and returns a Result, so
 * callers never see an exception except cancellation.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // Posts the request and returns the decoded body on a 2xx status. Any other status is
    // turned into a failure by readFailure; HTTP client and server exceptions are mapped
    // through toAuthFailure. Cancellation is rethrown.
    suspend fun completeTemporaryPassword(
        request: CompleteTemporaryPasswordRequest,
    ): Result<CompleteTemporaryPasswordResult> = try {
        val response = client.post("$baseUrl/api/auth/password/temporary/complete") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            setBody(request)
        }
        // A non-2xx response that arrives without an exception (e.g. 401) is thrown here so that
        // the handlers below turn it into a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<CompleteTemporaryPasswordResult>())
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
