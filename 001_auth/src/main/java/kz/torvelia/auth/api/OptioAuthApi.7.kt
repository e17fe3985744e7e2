/*
 * Wraps the email registration begin and renew endpoints as suspend calls that POST a JSON request
 * with the app headers and return a Result. Both methods share one client, one base URL and the
 * same error mapping. HTTP error exceptions become an auth failure built from the response,
 * cancellation is rethrown, and any other error is returned as a failure.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    /**
     * Начало регистрации по email.
     */
    suspend fun beginEmailRegistration(request: RegistrationEmailBeginRequest): Result<RegistrationEmailPendingDto> = try {
        Result.success(
            client.post("$baseUrl/api/auth/registration/email/begin") {
                // Turns off Ktor's status check for this call, so a non-2xx reply reaches
                // registrationPending instead of being thrown by the client.
                expectSuccess = false
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                setBody(request)
            }.registrationPending()
        )
    } catch (e: CancellationException) {
        // Rethrown before the Throwable catch so that coroutine cancellation is not turned into a
        // failed Result.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Any other error, such as a transport or body-parsing error, is returned unchanged.
        Result.failure(e)
    }

    /**
     * Повторный запрос кода регистрации по email.
     */
    suspend fun renewEmailRegistration(request: RegistrationEmailResumeRequest): Result<RegistrationEmailPendingDto> = try {
        Result.success(
            client.post("$baseUrl/api/auth/registration/email/renew") {
                expectSuccess = false
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                setBody(request)
            }.registrationPending()
        )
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
