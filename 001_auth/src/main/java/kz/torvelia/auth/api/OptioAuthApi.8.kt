/*
 * Confirms an email registration against the backend and reports every outcome as a Result, so
 * callers never have to catch exceptions. The public call posts JSON and accepts only status 200
 * carrying a session without a two-factor challenge. Any other status goes through the private
 * HttpResponse extensions, which build an exception from the status code, the Retry-After header
 * and a localized backend message.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kz.torvelia.core.i18n.localizeBackendError
import kz.torvelia.core.i18n.parseBackendError

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun confirmEmailRegistration(request: RegistrationEmailConfirmRequest): Result<LoginResponse> = try {
        val response = client.post("$baseUrl/api/auth/registration/email/confirm") {
            // Status codes are checked here in code rather than by the client, so error bodies
            // stay readable.
            expectSuccess = false
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            setBody(request)
        }
        // Any status other than 200, including other 2xx codes such as 202, counts as a
        // registration failure.
        if (response.status != HttpStatusCode.OK) {
            throw response.registrationFailure()
        }
        Result.success(
            response.body<LoginResponse>().also { login ->
                check(login.session != null && login.twoFactorChallenge == null) {
                    "Не удалось завершить регистрацию. Повторите попытку."
                }
            }
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // This also catches the IllegalStateException from a failed check and the thrown
        // RegistrationEmailApiException.
        Result.failure(e)
    }

    private suspend fun HttpResponse.registrationPending(): RegistrationEmailPendingDto {
        if (status != HttpStatusCode.Accepted) throw registrationFailure()
        return body<RegistrationEmailPendingDto>().also { pending ->
            check(pending.status == "EMAIL_CONFIRMATION_REQUIRED" && pending.expiresAt > 0L) {
                "Не удалось подтвердить отправку письма."
            }
        }
    }

    private suspend fun HttpResponse.registrationFailure(): RegistrationEmailApiException {
        val statusCode = status.value
        // Only a non-negative whole number of seconds is kept, so "120" gives 120 while a date or
        // "-5" gives null.
        val retryAfterSeconds = headers[HttpHeaders.RetryAfter]?.toLongOrNull()?.takeIf { it >= 0L }
        val displayMessage = localizeBackendError(parseBackendError(bodyAsText(), status.value))
        return RegistrationEmailApiException(
            statusCode,
            retryAfterSeconds,
            displayMessage
        )
    }

}
