/*
 * Sends a two-factor verification request as JSON to the server and turns the reply into a Result
 * of LoginResponse. Status checks and exception handling are combined, so every failure path ends
 * in a Result.failure, except cancellation.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // Cancellation is rethrown; HTTP client/server errors are mapped through toAuthFailure,
    // any other error becomes a failed result as is.
    suspend fun verifyTwoFactor(request: VerifyTwoFactorRequest): Result<LoginResponse> = try {
        // The endpoint path is appended to baseUrl as given, so baseUrl must not end with a slash.
        val response: HttpResponse = client.post("$baseUrl/api/auth/2fa/verify") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            setBody(request)
        }
        // Only a 2xx status is decoded as LoginResponse; any other status is turned into a
        // throwable by readFailure and thrown, so it lands in the catch clauses below.
        if (response.status.value in 200..299) {
            Result.success(response.body<LoginResponse>())
        } else {
            throw response.readFailure()
        }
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
