/*
 * Ktor client for the Optio backend. Each call returns its outcome as a Result, never throwing
 * except on coroutine cancellation. Ktor client and server response exceptions are mapped through
 * toAuthFailure, and any other error is returned as it is.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.FormBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.decodeURLPart
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kz.torvelia.core.httpClient
import kz.torvelia.core.i18n.BackendApiException
import kz.torvelia.core.i18n.BackendErrorDetails
import kz.torvelia.core.i18n.localizeBackendError
import kz.torvelia.core.i18n.parseBackendError
import kz.torvelia.core.platform
import kz.torvelia.core.platformBackendBaseUrl
import kz.torvelia.core.platformClientBuild
import kz.torvelia.core.platformClientVersion
import kz.torvelia.core.platformTimeMillis

private const val APP_UPDATE_POLICY_REQUEST_TIMEOUT_MS = 3_000L
private const val SAVED_SESSION_REQUEST_TIMEOUT_MS = 3_000L

class OptioAuthApi(
	private val baseUrl: String = defaultBackendUrl(),
	private val adminToken: String? = null,
	private val client: HttpClient = httpClient,
	private val json: Json = Json {
		ignoreUnknownKeys = true
	},
	private val appUpdatePolicyRequestTimeoutMillis: Long = APP_UPDATE_POLICY_REQUEST_TIMEOUT_MS,
	private val savedSessionRequestTimeoutMillis: Long = SAVED_SESSION_REQUEST_TIMEOUT_MS,
) {

	fun backendUrl(): String = baseUrl

	// A failure thrown from readFailure is caught by the handlers below, so it is mapped if it is
	// a Ktor response exception and otherwise returned unchanged.
	suspend fun health(): Result<BackendHealthDto> = try {
		val response = client.get("$baseUrl/health")
		// Non-2xx responses are reported as the backend's own failure.
		if (response.status.value !in 200..299) {
			throw response.readFailure()
		}
		Result.success(response.body<BackendHealthDto>())
	} catch (cancelled: CancellationException) {
		throw cancelled
	} catch (error: ClientRequestException) {
		Result.failure(error.response.toAuthFailure())
	} catch (error: ServerResponseException) {
		Result.failure(error.response.toAuthFailure())
	} catch (error: Throwable) {
		Result.failure(error)
	}

	// Unlike health, there is no status check here, so a non-2xx reply fails only if the client
	// throws or the body cannot be decoded.
	suspend fun readiness(): Result<BackendReadinessDto> = try {
		val response = client.get("$baseUrl/ready")
		Result.success(response.body<BackendReadinessDto>())
	} catch (cancelled: CancellationException) {
		throw cancelled
	} catch (error: ClientRequestException) {
		Result.failure(error.response.toAuthFailure())
	} catch (error: ServerResponseException) {
		Result.failure(error.response.toAuthFailure())
	} catch (error: Throwable) {
		Result.failure(error)
	}

    /*
     * Performs one authenticated GET for a metrics snapshot and turns every outcome into a Result. The
     * request carries app headers, an optional admin token and the current session's bearer token.
     * Non-2xx statuses and thrown HTTP exceptions become failures, while coroutine cancellation
     * escapes.
     */
    /**
     * Fetches the metrics snapshot. Client and server HTTP errors are mapped to
     * auth failures; cancellation is rethrown.
     */
    suspend fun observability(): Result<ObservabilitySnapshotDto> {
        val path = "/api/metrics"
        // runCatching also catches cancellation, so the fold below rethrows it to keep the
        // caller's coroutine cancellable.
        return runCatching {
            val response = client.get("$baseUrl$path") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The bearer header is added only when the shared session store currently holds a
                // context with a token.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // A status such as 404 that reaches this check is thrown as readFailure's exception,
            // and the fold then returns that exception as the failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            response.body<ObservabilitySnapshotDto>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is ClientRequestException -> Result.failure(error.response.toAuthFailure())
                    is ServerResponseException -> Result.failure(error.response.toAuthFailure())
                    else -> Result.failure(error)
                }
            },
        )
    }

    /*
     * Fetches the admin job center from the server as a Result, so callers get success or failure
     * without exceptions. The request carries the app headers plus whichever admin and session tokens
     * exist, and HTTP errors become the app's auth failures.
     */
    suspend fun getAdminJobCenter(): Result<AdminJobCenterDto> = try {
        val response: HttpResponse = client.get("$baseUrl/api/admin/jobs") {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read when each request is built, so a newer login takes effect
            // without rebuilding this class.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // Non-2xx statuses are thrown here so that the catch blocks below build the failure
        // result.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<AdminJobCenterDto>())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: ClientRequestException) {
        // HTTP error responses are turned into the app's auth failure
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        // Other errors, such as network or decoding failures, are returned unchanged.
        Result.failure(error)
    }

    /*
     * Sends an admin request to retry a background job and wraps the outcome in a Result instead of
     * throwing. The request carries the app headers, the admin token when one is configured and the
     * current session's bearer token, with a JSON body copied from the job's fields. Error statuses
     * and client exceptions become failed results, while coroutine cancellation is rethrown.
     */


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

    /*
     * Loads the app-update policy for one platform, build, version and signed-in user, and keeps the
     * result in a runtime cache keyed by those values. Reads hit the cache unless a refresh is forced.
     * A request that times out, gets 404 or 5xx, or cannot reach the server yields a compatible policy
     * rather than an error. Other non-success statuses and decoding errors become failed Results.
     * Every success, fallbacks included, is saved back to the cache.
     */
    // Reads the cached policy, otherwise asks the server with a timeout. Timeouts, missing
    // endpoints, server errors and unreachable servers fall back to a compatible policy.
    suspend fun appUpdatePolicy(
        platform: String,
        build: Int,
        version: String,
        forceRefresh: Boolean = false,
    ): Result<AppUpdatePolicyDto> {
        // With no session or user id, the audience is empty; it is still sent and still ends the
        // cache key.
        val audience = OptioSessionStore.context.value?.userId.orEmpty()
        // For example, platform "android", build 42, version "1.2" and no user give a key of the
        // base URL followed by "|android|42|1.2|".
        val cacheKey = listOf(baseUrl, platform, build.toString(), version, audience).joinToString("|")
        // A forced refresh skips only this read; the fresh result still overwrites the cache entry
        // below.
        if (!forceRefresh) {
            AppUpdatePolicyRuntimeCache.load(cacheKey)?.let { return Result.success(it) }
        }
        val result = try {
            val loaded = run loadPolicy@{
                val response = try {
                    // A null result from the timeout wrapper leads to the compatible fallback
                    // through the elvis below.
                    withFailOpenRequestTimeout(appUpdatePolicyRequestTimeoutMillis) {
                        client.get(
                            "$baseUrl/api/app-update-policy" +
                                "?platform=${platform.encodeURLParameter()}" +
                                "&build=$build" +
                                "&version=${version.encodeURLParameter()}" +
                                "&audience=${audience.encodeURLParameter()}"
                        ) { optioAppHeaders() }
                    } ?: return@loadPolicy AppUpdatePolicyDto.compatible(
                        platform = platform,
                        build = build,
                        message = "Сервер проверки версии не ответил вовремя. Продолжаем запуск без блокировки.",
                    )
                } catch (cancelled: CancellationException) {
                    // Rethrowing keeps coroutine cancellation from being swallowed by the
                    // catch-all below and turned into a fallback.
                    throw cancelled
                } catch (exception: ServerResponseException) {
                    if (exception.response.status.value in 500..599) {
                        return@loadPolicy AppUpdatePolicyDto.compatible(
                            platform = platform,
                            build = build,
                            message = "Сервер временно недоступен для проверки версии (${exception.response.status.value}). " +
                                "Продолжаем запуск без блокировки.",
                        )
                    }
                    // A rethrow from a catch clause skips the sibling Throwable catch and goes to
                    // the outer handlers, which build a failed Result.
                    throw exception
                } catch (exception: ClientRequestException) {
                    if (exception.response.status == HttpStatusCode.NotFound) {
                        return@loadPolicy AppUpdatePolicyDto.compatible(
                            platform = platform,
                            build = build,
                            message = "Сервер еще не отдает политику обновлений. Продолжаем запуск без блокировки.",
                        )
                    }
                    // Non-404 client errors such as 401 or 403 reach the outer
                    // ClientRequestException handler and become a failed Result.
                    throw exception
                } catch (exception: Throwable) {
                    // Any other error during the request, such as a network failure, falls back to
                    // the compatible policy instead of failing.
                    return@loadPolicy AppUpdatePolicyDto.compatible(
                        platform = platform,
                        build = build,
                        message = "Не удалось связаться с сервером проверки версии. Продолжаем запуск без блокировки.",
                    )
                }
                // These status checks cover responses the client returns without throwing, so 404
                // and 5xx fail open either way.
                if (response.status == HttpStatusCode.NotFound) {
                    return@loadPolicy AppUpdatePolicyDto.compatible(
                        platform = platform,
                        build = build,
                        message = "Сервер еще не отдает политику обновлений. Продолжаем запуск без блокировки.",
                    )
                }
                if (response.status.value in 500..599) {
                    return@loadPolicy AppUpdatePolicyDto.compatible(
                        platform = platform,
                        build = build,
                        message = "Сервер временно недоступен для проверки версии (${response.status.value}). " +
                            "Продолжаем запуск без блокировки.",
                    )
                }
                // This check sits outside the fail-open try, so a 3xx or other 4xx status raises
                // IllegalStateException, which the outer catch turns into a failed Result.
                check(response.status.value in 200..299) {
                    "Не удалось проверить версию приложения: ${response.status.value} ${response.status.description}"
                }
                // A malformed body fails here, and that also becomes a failed Result, not a
                // fallback.
                json.decodeFromString(AppUpdatePolicyDto.serializer(), response.bodyAsText())
            }
            Result.success(loaded)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: ClientRequestException) {
            Result.failure(exception.response.toAuthFailure())
        } catch (exception: ServerResponseException) {
            Result.failure(exception.response.toAuthFailure())
        } catch (exception: Throwable) {
            Result.failure(exception)
        }
        // Fallback policies are cached too, so one stays in use for this key until forceRefresh is
        // passed.
        return result.onSuccess { loaded ->
            AppUpdatePolicyRuntimeCache.save(cacheKey, loaded)
        }
    }

    /*
     * Wraps two backend calls as suspend functions returning Result: loading demo data and checking a
     * saved login at startup; both rethrow coroutine cancellation and turn other errors into failures.
     */
    suspend fun loadDemoData(): Result<DemoSeedSummaryDto> = try {
        Result.success(
            client.post("$baseUrl/api/demo/load") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
            }.let { if (it.status.isSuccess()) it.body<DemoSeedSummaryDto>() else throw it.readFailure() }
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

    /*
     * Wraps the email registration begin and renew endpoints as suspend calls that POST a JSON request
     * with the app headers and return a Result. Both methods share one client, one base URL and the
     * same error mapping. HTTP error exceptions become an auth failure built from the response,
     * cancellation is rethrown, and any other error is returned as a failure.
     */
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

    /*
     * Confirms an email registration against the backend and reports every outcome as a Result, so
     * callers never have to catch exceptions. The public call posts JSON and accepts only status 200
     * carrying either a session or a two-factor challenge. Any other status goes through the private
     * HttpResponse extensions, which build an exception from the status code, the Retry-After header
     * and a localized backend message.
     */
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
                check((login.session != null) != (login.twoFactorChallenge != null)) {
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

    /*
     * Registers an organization by posting the request as JSON to the register endpoint and returns a
     * Result holding a SessionDto. Non-2xx statuses, Ktor response exceptions and parse errors all
     * become failures, while coroutine cancellation is rethrown.
     */
    suspend fun registerOrganization(request: RegisterOrganizationRequest): Result<SessionDto> = try {
        val response = client.post("$baseUrl/api/auth/register") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            setBody(request)
        }
        // The failure built from the response is thrown so that the catch clauses below turn it
        // into the returned Result.
        if (response.status.value !in 200..299) throw response.readFailure()
        val responseBody = response.bodyAsText()
        val session = try {
            // The response is either wrapped in AuthResponse or is the bare session
            json.decodeFromString<AuthResponse>(responseBody).session
        } catch (e: SerializationException) {
            // If this bare-session decode also fails, its SerializationException reaches the final
            // catch and becomes a failure.
            json.decodeFromString<SessionDto>(responseBody)
        }
        Result.success(session)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // The response carried by the exception is mapped through toAuthFailure rather than
        // returning the raw Ktor exception.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Sends login requests to the auth service through a shared Ktor client and turns every outcome
     * into a Result rather than throwing. The Json instance is used only to decode a 409 body that was
     * first read as text; other successful replies go through the client's own body conversion.
     */
    // Posts the credentials and maps the HTTP outcome to a Result. A 409 reply is accepted
    // when it asks for an organization or branch selection.
    suspend fun login(request: LoginRequest): Result<LoginResponse> =
        try {
            val response = client.post("$baseUrl/api/auth/login") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                header("X-Optio-Temporary-Password", "1")
                setBody(request)
            }
            // A 409 whose body fails to parse, or sets neither selection flag, becomes a failure
            // built from the raw text.
            val loginResponse = if (response.status == HttpStatusCode.Conflict) {
                val raw = response.bodyAsText()
                val parsed = runCatching {
                    json.decodeFromString(LoginResponse.serializer(), raw)
                }.getOrNull()
                if (parsed == null || (!parsed.requiresOrganizationSelection && !parsed.requiresBranchSelection)) {
                    throw response.readFailure(raw)
                }
                parsed
            } else {
                // Other non-2xx statuses, such as 401, fail here whenever the client has not
                // already thrown for them.
                if (response.status.value !in 200..299) throw response.readFailure()
                response.body<LoginResponse>()
            }
            Result.success(loginResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Calls the backend endpoint that completes a temporary-password flow and returns a Result, so
     * callers never see an exception except cancellation.
     */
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

    /*
     * Sends a two-factor verification request as JSON to the server and turns the reply into a Result
     * of LoginResponse. Status checks and exception handling are combined, so every failure path ends
     * in a Result.failure, except cancellation.
     */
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

    /*
     * Wraps two authenticated calls to the auth server, login history and logout, as suspend functions
     * that return Result instead of throwing. Each reads the bearer token from the shared
     * OptioSessionStore context at call time, then adds the app headers and the token. Ktor 4xx and
     * 5xx exceptions are mapped through toAuthFailure. Cancellation is rethrown so coroutine
     * cancellation still propagates.
     */
    suspend fun loginHistory(): Result<List<LoginHistoryDto>> {
        return try {
            // A missing token throws inside the try, so the caller gets a failed Result rather
            // than an exception.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            Result.success(
                client.get("$baseUrl/api/auth/login-history") {
                    optioAppHeaders()
                    bearerAuth(token)
                }.let { if (it.status.isSuccess()) it.body() else throw it.readFailure() }
            )
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: ClientRequestException) {
            Result.failure(ex.response.toAuthFailure())
        } catch (ex: ServerResponseException) {
            Result.failure(ex.response.toAuthFailure())
        } catch (ex: Throwable) {
            // Also catches body decoding errors and the missing-token error above.
            Result.failure(ex)
        }
    }

    suspend fun logout(): Result<Unit> {
        return try {
            // Without a session there is nothing to log out on the server.
            val token = OptioSessionStore.context.value?.token ?: return Result.success(Unit)
            val response = client.post("$baseUrl/api/auth/logout") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Only 204 counts as success, so even a 200 is handed to readFailure and ends in the
            // catch blocks below.
            if (response.status != HttpStatusCode.NoContent) {
                throw response.readFailure()
            }
            Result.success(Unit)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: ClientRequestException) {
            Result.failure(ex.response.toAuthFailure())
        } catch (ex: ServerResponseException) {
            Result.failure(ex.response.toAuthFailure())
        } catch (ex: Throwable) {
            Result.failure(ex)
        }
    }

    /*
     * Fetches the integration credentials for the current session over HTTP, authenticated with the
     * session's bearer token, and returns them as a Result. The token is read from OptioSessionStore
     * on each call, so a session must be stored before calling; otherwise the call fails without
     * sending a request.
     */
    // Cancellation is rethrown; HTTP error responses are mapped through toAuthFailure,
    // any other failure is returned as is.
    suspend fun listIntegrationCredentials(): Result<List<IntegrationCredentialDto>> {
        return runCatching {
            // A missing session or token throws IllegalStateException inside runCatching, which
            // the else branch below returns as a failure.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response: HttpResponse = client.get("${baseUrl}/api/integrations/credentials") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Any status outside 2xx, such as 204 or 404, is thrown as readFailure's result, so
            // the fold below handles it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            // A body that cannot be decoded as a list also becomes a failed Result.
            response.body<List<IntegrationCredentialDto>>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { throwable ->
                when (throwable) {
                    is CancellationException -> throw throwable
                    is ClientRequestException -> Result.failure(throwable.response.toAuthFailure())
                    is ServerResponseException -> Result.failure(throwable.response.toAuthFailure())
                    else -> Result.failure(throwable)
                }
            },
        )
    }

    /*
     * Posts an integration credential as JSON to the backend, authenticated with the current session's
     * bearer token, and returns the decoded credential or the error as a Result. Every failure path,
     * including a missing token and non-success statuses, ends in Result.failure, while coroutine
     * cancellation is rethrown.
     */
    suspend fun saveIntegrationCredential(request: UpsertIntegrationCredentialRequest): Result<IntegrationCredentialDto> =
        try {
            // Without a session token this throws IllegalStateException before any request is
            // sent, and the last catch turns it into a failure.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.post("$baseUrl/api/integrations/credentials") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                throw response.readFailure()
            }
            Result.success(response.body<IntegrationCredentialDto>())
        } catch (e: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises these for 4xx and 5xx replies when response validation is on, and both
            // become failures built from the response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Sends a Kaspi QR payment request with the current session's bearer token and returns the decoded
     * payment or the failure as a Result. Non-2xx statuses and Ktor client or server exceptions become
     * failures through readFailure or toAuthFailure.
     */
    suspend fun createKaspiQr(
        request: CreateKaspiQrRequest,
    ): Result<KaspiQrPaymentDto> = try {
        // With no session token, error throws IllegalStateException before any request is sent,
        // and the final catch returns it as a failure.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/payments/kaspi/qr") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // Statuses outside 200..299 become failures even when the client does not throw for them.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<KaspiQrPaymentDto>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Fetches a Kaspi payment's status from the backend over the shared HttpClient, authorising the
     * request with the token held in OptioSessionStore's current context and returning every outcome
     * except cancellation as a Result.
     */
    // Authenticated GET of a Kaspi payment status; cancellation is rethrown, HTTP client/server
    // errors are mapped through toAuthFailure, anything else becomes a failed Result.
    suspend fun checkKaspiPaymentStatus(paymentId: String): Result<KaspiPaymentStatusDto> {
        return try {
            // With no context or token, error throws IllegalStateException before any request is
            // sent, and the Throwable branch turns it into a failed Result.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.get {
                url("$baseUrl/api/payments/kaspi/$paymentId/status")
                optioAppHeaders()
                bearerAuth(token)
            }

            // Any status outside 200..299, such as 404, is thrown as whatever readFailure builds,
            // so it reaches one of the catch branches below.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }

            Result.success(response.body<KaspiPaymentStatusDto>())
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being reported as a
            // failed payment check.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Fetches the current organization's employees over HTTP with the bearer token from
     * OptioSessionStore and reports every outcome as a Result. A session token must exist before
     * calling; only cancellation escapes as an exception.
     */
    // Loads the employees of the current organization. Non-2xx responses and other errors
    // become failed results; 4xx/5xx exceptions from the client are mapped to auth failures.
    suspend fun listCurrentOrganizationEmployees(): Result<List<UserDto>> = try {
        // A missing token throws here and reaches the final Throwable branch, so the caller gets a
        // failure and no request is sent.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.get("$baseUrl/api/employees") {
            optioAppHeaders()
            bearerAuth(token)
        }
        // Any status outside 200..299, such as 302 or 404, is thrown and then caught by one of the
        // branches below.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<List<UserDto>>())
    } catch (error: CancellationException) {
        throw error
    } catch (error: ClientRequestException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /*
     * Fetches the company profile over HTTP using the stored session token, and turns every error
     * except cancellation into a Result instead of throwing it.
     */
    // Loads the current company profile from backend using the active session token.
    suspend fun getCompanyProfile(): Result<CompanyProfileDto> =
        try {
            // A missing session fails early through error(), whose IllegalStateException is caught
            // by the final catch and returned as a failure result.
            val token =
                OptioSessionStore.context.value?.token
                    ?: error("Session token is missing")
            val response =
                client.get("$baseUrl/api/company/profile") {
                    optioAppHeaders()
                    bearerAuth(token)
                }
            // Any status outside 2xx, such as 401 or 500, is thrown so that the catch blocks
            // convert it and the body is never parsed.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<CompanyProfileDto>())
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than wrapped, so the calling coroutine still stops.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Sends the signed-in user's profile update to the API and returns the outcome as a Result instead
     * of throwing. The token is read from OptioSessionStore on each call, so a session must exist
     * first; only coroutine cancellation escapes as an exception.
     */
    suspend fun updateMyProfile(request: UpdateMyProfileRequest): Result<UserDto> =
        try {
            // With no token, error() throws before any request is sent, and the final catch turns
            // that into a failed Result.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.post("$baseUrl/api/me/profile") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                // Throwing here sends non-success statuses through the same catch clauses below.
                throw response.readFailure()
            }
            Result.success(response.body<UserDto>())
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine still propagates; this clause must stay
            // ahead of the Throwable catch.
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses thrown by the client are mapped to auth failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Covers the missing token, network errors and failed UserDto deserialization.
            Result.failure(e)
        }

    /*
     * Fetches role presets over HTTP and wraps the outcome in a Result, mapping HTTP error responses
     * to auth failures.
     */
    /** Role presets, optionally filtered by [BusinessModule]. */
    suspend fun listRolePresets(module: BusinessModule? = null): Result<List<RolePresetDto>> {
        // The module's enum name becomes the query value, so a module named X gives
        // "/api/auth/role-presets?module=X", while null adds no query.
        val path = "/api/auth/role-presets" + (module?.let { "?module=${it.name}" } ?: "")
        return try {
            val response = client.get("$baseUrl$path") { optioAppHeaders() }
            if (!response.status.isSuccess()) throw response.readFailure()
            Result.success(response.body<List<RolePresetDto>>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses are turned into auth failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            // Server error responses get the same mapping as client errors.
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Any other error is returned unchanged.
            Result.failure(e)
        }
    }

    /*
     * Posts a client error report as JSON to the server, with app headers and the current session's
     * bearer token when there is one. The decoded reply or any failure comes back wrapped in a Result.
     */


    // Sends a client error report to the server and maps failures to results.
    /**
     * A build of zero or below counts as missing, so a report with build 0 is sent with
     * platformClientBuild() instead.
     */
    suspend fun reportClientError(request: ClientErrorReportRequest): Result<ClientErrorReportResponse> = try {
        Result.success(
            client.post("$baseUrl/api/client-errors") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // With no stored session context or token, the report is still sent, just without
                // an Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                // Fill in blank or missing client metadata from the running app.
                setBody(
                    request.copy(
                        platform = request.platform.ifBlank { optioClientPlatform() },
                        appVersion = request.appVersion.ifBlank { platformClientVersion() },
                        build = request.build.takeIf { it > 0 } ?: platformClientBuild(),
                    ),
                )
            }.let { if (it.status.isSuccess()) it.body<ClientErrorReportResponse>() else throw it.readFailure() },
        )
    } catch (e: CancellationException) {
        // Rethrown ahead of the Throwable catch so coroutine cancellation propagates instead of
        // becoming a failed Result.
        throw e
    } catch (e: ClientRequestException) {
        // Ktor's 4xx and 5xx exceptions carry the response, which toAuthFailure turns into the
        // failure value.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Other errors, such as network or decoding failures, are returned unchanged.
        Result.failure(e)
    }

    /*
     * Registers an employee for the current organization using the session's bearer token, returning
     * the decoded user or any failure as a Result instead of throwing.
     */
    suspend fun createCurrentOrganizationEmployee(request: RegisterEmployeeRequest): Result<UserDto> = try {
        // A missing context or token throws IllegalStateException here, which the last catch
        // returns as a failure before any request is sent.
        val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/employees") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // Non-success statuses are thrown, so the catch blocks below decide what failure is
        // returned.
        if (!response.status.isSuccess()) throw response.readFailure()
        Result.success(response.body<UserDto>())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an ordinary failure.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP error responses are turned into auth failures
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Posts an access update for one employee as authenticated JSON and wraps the outcome in a Result,
     * decoding a UserDto on success and folding every exception except cancellation into a failure.
     */
    suspend fun updateEmployeeAccess(userId: String, request: UpdateEmployeeAccessRequest): Result<UserDto> =
        try {
            // A missing token throws before any request is sent, and the last catch turns it into
            // a failed result.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")

            val response: HttpResponse = client.post("$baseUrl/api/employees/$userId/access") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // Non-2xx responses are turned into a backend failure and end up as a failed result
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<UserDto>())
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as an
            // ordinary failure.
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /*
     * Sends a role upsert to the backend as JSON, authenticated with the bearer token of the current
     * Optio session. The one call builds the request, checks the status itself and returns either the
     * decoded RoleDto or a failure wrapped in a Result.
     */


    /**
     * The base URL is prefixed to the path with no separator, so a trailing slash on it yields a
     * double slash.
     */
    // Posts the role with the session token; HTTP errors are mapped to auth failures,
    // any other error is returned as a failed Result and cancellation is rethrown.
    suspend fun upsertRole(request: UpsertRoleRequest): Result<RoleDto> {
        val path = "/api/roles"

        return try {
            // A missing session or token makes error throw, which the final catch returns as a
            // failure before any request is sent.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.preparePost("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }.execute()
            // This check is needed because non-2xx statuses raise the Ktor exceptions only when
            // the client validates responses; otherwise a 404 is thrown here through readFailure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<RoleDto>())
        } catch (error: CancellationException) {
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /*
     * Sends an authenticated DELETE for one role and returns the decoded RoleDto, or any failure
     * except cancellation, as a Result instead of throwing.
     */
    suspend fun deleteRole(roleId: String): Result<RoleDto> =
        try {
            // With no session token, nothing is sent and the error ends as a failed Result in the
            // last catch.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response =
                client.delete("$baseUrl/api/roles/${roleId.pathSegment()}") {
                    optioAppHeaders()
                    bearerAuth(token)
                }
            // Any non-2xx status, such as 404, becomes a thrown failure, so every error path
            // leaves through the catch blocks.
            if (response.status.value !in 200..299)
                throw response.readFailure()
            Result.success(response.body<RoleDto>())
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: ClientRequestException) {
            Result.failure(throwable.response.toAuthFailure())
        } catch (throwable: ServerResponseException) {
            Result.failure(throwable.response.toAuthFailure())
        } catch (throwable: Throwable) {
            Result.failure(throwable)
        }

    /*
     * Fetches the caller's counterparties from the backend and reports the outcome as a Result, so the
     * only exception that escapes is coroutine cancellation.
     */


    /**
     * A null or blank role adds no query, so "buyer" gives "/api/counterparties?role=buyer" while
     * "" or " " gives "/api/counterparties".
     */
    suspend fun listCounterparties(role: String? = null): Result<List<CounterpartyDto>> {
        val query = role?.takeIf { it.isNotBlank() }?.let { "?role=$it" }.orEmpty()
        val path = "/api/counterparties$query"
        return try {
            // A missing session makes error() throw an IllegalStateException, which the final
            // catch returns as a failure without any request being sent.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.get {
                url(baseUrl + path)
                optioAppHeaders()
                bearerAuth(token)
            }
            // A non-2xx status reaching this line is turned into the readFailure exception and
            // returned through the catches below.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<List<CounterpartyDto>>())
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw e
        } catch (e: ClientRequestException) {
            // Ktor's 4xx exception is mapped through toAuthFailure from its carried response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Network, decoding and missing-token errors arrive here unchanged.
            Result.failure(e)
        }
    }

    /*
     * Sends a counterparty upsert to the backend as an authenticated JSON POST and reports the outcome
     * as a Result rather than throwing.
     */
  suspend fun saveCounterparty(request: UpsertCounterpartyRequest): Result<CounterpartyDto> =
      try {
        // Without a session token, error() throws before any request is made, and the final catch
        // turns it into a failure Result.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.post {
            url("$baseUrl/api/counterparties")
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }

        // A non-2xx status such as 404 becomes a thrown exception here, so the caller only gets a
        // failure and never a body.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<CounterpartyDto>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Fetches the branch list with the current session token, returning every outcome except
     * cancellation as a Result.
     */
    suspend fun listBranches(): Result<List<BranchDto>> = try {
        // Without a token, error() throws IllegalStateException, which the last catch turns into a
        // failure before any request.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")
        val response = client.get("$baseUrl/api/branches") {
            optioAppHeaders()
            bearerAuth(token)
        }
        // Non-2xx statuses are thrown so the catch branches below handle them.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<List<BranchDto>>())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than becoming a failure.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Sends a branch upsert to the branches endpoint with the session token and wraps the outcome in a
     * Result. Non-2xx statuses, client-raised HTTP errors and any other throwable become failures,
     * while cancellation propagates.
     */
    suspend fun saveBranch(request: UpsertBranchRequest): Result<BranchDto> = try {
        // A missing token throws IllegalStateException before any request, ending as a failure in
        // the final catch.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.post("$baseUrl/api/branches") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }

        // Covers responses the client returns without throwing, such as when expectSuccess is off.
        if (!response.status.isSuccess()) {
            throw response.readFailure()
        }
        Result.success(response.body<BranchDto>())
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates; it must come before the Throwable catch.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP errors raised by the client are turned into auth failures
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Fetches the department list for the current session, optionally narrowed to one branch, and
     * returns it wrapped in a Result so callers never see exceptions except cancellation.
     */
    suspend fun listDepartments(branchId: String? = null): Result<List<DepartmentDto>> {
        // A null or blank branchId leaves out the query: "b1" gives
        // "/api/departments?branchId=b1", while "" gives "/api/departments".
        val path = "/api/departments${branchId?.takeIf { it.isNotBlank() }?.let { "?branchId=$it" }.orEmpty()}"
        return try {
            // A missing token is thrown inside the try, so it becomes a failed Result.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Non-2xx responses are turned into a backend failure and reported as a failed result
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<DepartmentDto>>())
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

    /*
     * Posts a department create-or-update request with the current session's bearer token and returns
     * the saved department wrapped in a Result instead of throwing. Every failure becomes a Result
     * failure except coroutine cancellation.
     */
    suspend fun saveDepartment(request: UpsertDepartmentRequest): Result<DepartmentDto> = try {
        // With no session token this throws before any request is sent, and the last catch returns
        // it as a failure.
        val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/departments") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // Any status outside 200..299 is thrown here, then caught below and returned as a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<DepartmentDto>())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: ClientRequestException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /*
     * Fetches the warehouse list from the backend with the current session's token and returns it as a
     * Result. The session is read first, then a GET with app headers and bearer auth is sent, the
     * status is checked, and the body is decoded.
     */
    // Cancellation is rethrown; HTTP client/server errors are mapped to auth failures,
    // anything else becomes a failed result as is.
    suspend fun listWarehouses(): Result<List<WarehouseDto>> = try {
        // With no context or token, error throws IllegalStateException before any request is sent,
        // which the last catch returns as a failure.
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")

        val response = client.request {
            url("$baseUrl/api/warehouses")
            optioAppHeaders()
            bearerAuth(token)
            method = HttpMethod.Get
        }

        // A status such as 404 is thrown here, so decoding runs only on 2xx.
        if (response.status.value !in 200..299) throw response.readFailure()

        // A decoding failure also ends in the last catch.
        Result.success(response.body<List<WarehouseDto>>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Sends a warehouse upsert to the backend and wraps the outcome in a Result. The token is read
     * from the shared session store at call time, so a session must exist first.
     */
    // Posts the warehouse with the session bearer token; any failure except cancellation becomes a failed Result.
    suspend fun saveWarehouse(request: UpsertWarehouseRequest): Result<WarehouseDto> {
        return try {
            // A missing session or null token throws here and comes back as a failed Result from
            // the final catch.
            val token = OptioSessionStore.context.value?.token
                ?: throw IllegalStateException("Session token is missing")
            val response = client.post("$baseUrl/api/warehouses") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // A non-2xx status, such as 404, throws what readFailure returns, so the body is never
            // decoded.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<WarehouseDto>())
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

    /*
     * Fetches the product list for the current session and returns it as a Result rather than
     * throwing. A missing token, a non-2xx status and HTTP exceptions all become failures, while
     * cancellation still propagates.
     */
    // Sends an authenticated GET for the product list and maps the outcome to a Result.
    suspend fun listProducts(): Result<List<ProductDto>> {
        return try {
            val context = OptioSessionStore.context.value
            // With no stored token, error throws IllegalStateException before any request is sent,
            // and the Throwable catch turns it into a failure.
            val token = context?.token ?: error("Session token is missing")
            val response = client.get("$baseUrl/api/products") {
                optioAppHeaders()
                bearerAuth(token)
            }
            if (response.status.value in 200..299) {
                Result.success(response.body<List<ProductDto>>())
            } else {
                throw response.readFailure()
            }
        } catch (e: CancellationException) {
            // Cancellation is propagated, not wrapped in a failure.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor throws this for 4xx responses when expectSuccess is enabled, duplicating the
            // status check above.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            // Same mapping for 5xx responses.
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Sends a JSON product upsert to the products endpoint with the current session token as a bearer
     * token, and returns the parsed product or any failure as a Result instead of throwing. Only
     * cancellation escapes, so coroutine cancellation still propagates.
     */
    suspend fun saveProduct(request: UpsertProductRequest): Result<ProductDto> {
        return try {
            // A missing token throws IllegalStateException before any request, which the final
            // catch turns into Result.failure.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.post("$baseUrl/api/products") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // A status outside 200..299 that the client returned without throwing, such as 302, is
            // thrown via readFailure and wrapped by the Throwable branch.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // 4xx and 5xx exceptions from the client are converted from their response by
            // toAuthFailure.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Fetches stock balances for the current session: it reads the token from OptioSessionStore, sends
     * an authenticated GET under baseUrl and returns the decoded list or the error inside a Result.
     */
    // Authenticated GET of the stock balances. A non-2xx status and any error become a failed
    // Result; Ktor's client/server response errors are mapped through toAuthFailure. Cancellation
    // is rethrown.
    suspend fun listStockBalances(): Result<List<StockBalanceDto>> = try {
        // error() throws IllegalStateException, which the final catch turns into a failed Result,
        // so no request is sent without a session.
        val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
        val response = client.get(baseUrl + "/api/stock-balances") {
            optioAppHeaders()
            bearerAuth(token)
        }
        // For example, a 404 throws what readFailure builds, before any body decoding.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<List<StockBalanceDto>>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Fetches the session's movement documents from the backend and returns every outcome, including a
     * missing token or an HTTP error, as a Result.
     */


    suspend fun listMovementDocuments(type: String? = null): Result<List<BusinessMovementDocumentDto>> {
        // A null or blank type adds no filter: "in" gives "?type=in", while " " gives an empty
        // query.
        val query = type?.takeIf { it.isNotBlank() }?.let { "?type=$it" }.orEmpty()
        val path = "/api/movement-documents$query"
        return try {
            // A missing token throws here, and the final catch returns it as a failed Result
            // without sending any request.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.get("$baseUrl$path") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Statuses outside 200..299 become the backend failure, and the catch-all clause wraps
            // it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<BusinessMovementDocumentDto>>())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses are mapped to auth-aware failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Posts a business movement document to the backend as JSON, authenticated with the bearer token
     * of the current session, and wraps the outcome in a Result. Any failure other than coroutine
     * cancellation becomes a failed Result rather than escaping to the caller.
     */
    suspend fun createMovementDocument(
        request: CreateBusinessMovementDocumentRequest,
    ): Result<BusinessMovementDocumentDto> {
        val path = "/api/movement-documents"
        return try {
            // With no session token, error throws IllegalStateException before any request goes
            // out, and the final Throwable handler turns it into a failure.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response = client.post("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            // Only 200 through 299 count as success; a 404, for example, is thrown via
            // readFailure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BusinessMovementDocumentDto>())
        } catch (e: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises this for 4xx responses when the client validates responses, so the
            // failure is rebuilt from the attached response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Covers body parsing errors, network errors and the missing-token case.
            Result.failure(e)
        }
    }

    /*
     * Fetches the client's payment list from the backend over HTTP, optionally filtered by
     * counterparty, and authenticates with the token held in OptioSessionStore. Every outcome except
     * cancellation comes back as a Result, never as a thrown exception.
     */
    suspend fun listClientPayments(counterpartyId: String? = null): Result<List<ClientPaymentDto>> {
        // A null or blank id yields an empty query, so all payments are requested; "abc" yields
        // "?counterpartyId=abc".
        val query = counterpartyId?.takeIf { it.isNotBlank() }?.let { "?counterpartyId=$it" }.orEmpty()
        val path = "/api/client-payments$query"
        // Cancellation is rethrown; HTTP client and server errors are mapped to auth failures.
        return try {
            // A missing token throws inside the try before any request is sent, so the caller gets
            // a failure result.
            val token = OptioSessionStore.context.value?.token ?: error("Session token is missing")
            val response: HttpResponse = client.get {
                url("$baseUrl$path")
                optioAppHeaders()
                bearerAuth(token)
            }
            // A status outside 200..299, such as 304, is turned into the exception from
            // readFailure, which the catches below return as a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<ClientPaymentDto>>())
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

    /*
     * Sends an authenticated client-payment upsert and reports the outcome as a Result rather than
     * throwing. The bearer token is read from the shared OptioSessionStore at call time, so a session
     * must exist first. Non-2xx responses and Ktor client or server exceptions become failures, while
     * cancellation still propagates.
     */
    // Posts a client payment with the session token and maps the response or failure to a Result.
    suspend fun saveClientPayment(request: UpsertClientPaymentRequest): Result<ClientPaymentDto> = try {
        val token = OptioSessionStore.context.value?.token
            ?: error("Session token is missing")
        val response = client.post("$baseUrl/api/client-payments") {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            bearerAuth(token)
            setBody(request)
        }
        // This check covers a client built without expectSuccess; for example, a 404 then becomes
        // a failure built by readFailure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<ClientPaymentDto>())
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the caller's coroutine isn't swallowed by the Throwable
        // catch below.
        throw cancelled
    } catch (error: ClientRequestException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /*
     * Fetches the customer activity list with the session's bearer token and returns every outcome as
     * a Result, so only cancellation escapes to the caller.
     */
    suspend fun listCustomerActivity(): Result<List<CustomerActivityDto>> {
        return try {
            // A missing session fails before any request is sent, and the last catch returns it as
            // a failure.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")

            val response = client.get("$baseUrl/api/customers/activity") {
                optioAppHeaders()
                bearerAuth(token)
            }
            // Non-2xx statuses are thrown so that the catches below turn them into a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }

            Result.success(response.body<List<CustomerActivityDto>>())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being wrapped in
            // a Result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor's status exceptions are mapped through toAuthFailure rather than returned raw.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Calls one admin endpoint through an injected Ktor client, mapping the outcome to a Result; the
     * session store is read on each call for the bearer token.
     */
    /**
     * Fetches the organizations from the admin "active-ip-too" endpoint, sending the app
     * headers, the admin token and the session bearer token when present. Non-2xx responses
     * and errors become a failed Result; cancellation is rethrown.
     */
    suspend fun listActiveIpToo(): Result<List<OrganizationDto>> =
        try {
            val response = client.get("$baseUrl/api/admin/organizations/active-ip-too") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // A null context or token only omits the Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // Covers clients that don't throw on error statuses; e.g. a 404 throws readFailure's
            // value, which the catches below wrap.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<List<OrganizationDto>>())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: ClientRequestException) {
            // Reached when the client itself throws on 4xx; 5xx goes to the next branch.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Fetches the admin user list and returns it as a Result, so callers get failures as values while
     * cancellation still propagates. Each request carries the app headers, the optional admin token
     * and the current session bearer.
     */


    suspend fun listAdminUsers(): Result<List<AdminUserDto>> = try {
        val response = client.get("$baseUrl/api/admin/users") {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read on every call, so a later login applies without rebuilding
            // the client; with no session, no bearer is sent.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // A non-success status is turned into an exception here, so it reaches the same catch
        // chain as transport errors.
        if (!response.status.isSuccess()) throw response.readFailure()
        Result.success(response.body<List<AdminUserDto>>())
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of becoming a failed result.
        throw e
    } catch (e: ClientRequestException) {
        // Ktor throws this for 4xx responses when the client validates responses.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Any other error, such as a body that fails to deserialize, is returned as it is.
        Result.failure(e)
    }

    /*
     * Fetches one page of admin users from the Optio backend over HTTP and returns it as a Result
     * instead of throwing. The query string is built from the filters, the request carries the app
     * headers plus an optional admin token and session bearer token, and every failure except
     * coroutine cancellation becomes Result.failure.
     */
    suspend fun getAdminUserPage(
        organizationId: String = "",
        query: String = "",
        role: String = "",
        module: BusinessModule? = null,
        active: Boolean? = null,
        sort: String = "name",
        ascending: Boolean = true,
        limit: Int = 50,
        offset: Int = 0,
    ): Result<AdminUserPageDto> {
        // Blank filters and null values are left out of the query string.
        val parameters = listOfNotNull(
            organizationId.takeIf { it.isNotBlank() }?.let { "organizationId=${it.encodeURLParameter()}" },
            query.takeIf { it.isNotBlank() }?.let { "query=${it.encodeURLParameter()}" },
            role.takeIf { it.isNotBlank() }?.let { "role=${it.encodeURLParameter()}" },
            module?.let { "module=${it.name}" },
            active?.let { "active=$it" },
            "sort=${sort.encodeURLParameter()}",
            "direction=${if (ascending) "asc" else "desc"}",
            "limit=$limit",
            "offset=$offset",
        ).joinToString("&")
        // With all defaults the path is
        // "/api/admin/users/page?sort=name&direction=asc&limit=50&offset=0".
        val path = "/api/admin/users/page?$parameters"
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The bearer token is read from the session store on each call, so the current
                // session decides whether one is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // The failure is thrown so that one of the catch blocks below wraps it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<AdminUserPageDto>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises this for 4xx responses when response validation is on, and toAuthFailure
            // maps it like the 5xx case below.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Wraps two calls to an auth HTTP service in Result: a health check and a paged admin audit-log
     * query. Both send optioAppHeaders and treat any status outside 200..299 as a failure read from
     * the response. The health check sorts its failures into timeout or connection errors by their
     * root cause. The audit-log call adds credentials and maps failures itself, rethrowing coroutine
     * cancellation.
     */
    suspend fun getAuthHealth(): Result<AuthHealthDto> = runCatching {
        val response = client.get(baseUrl.apiUrl("api/health")) {
            optioAppHeaders()
        }
        // Throwing here lets runCatching capture the response failure like any transport error.
        if (response.status.value !in 200..299) throw response.readFailure()
        response.body<AuthHealthDto>()
    }.mapRuntimeFailure { error ->
        val cause = error.rootCause()
        // A cause counts as a timeout by its type or by a message containing "timeout" in any
        // case, so "Read Timeout" yields TimeoutRequestException; a null cause yields
        // NetworkConnectionException.
        if (
            cause is ConnectTimeoutException ||
            cause is HttpRequestTimeoutException ||
            cause?.message?.contains("timeout", ignoreCase = true) == true
        ) {
            TimeoutRequestException(cause)
        } else {
            NetworkConnectionException(cause)
        }
    }

    suspend fun getAdminAuditLog(
        organizationId: String = "",
        userId: String = "",
        branchId: String = "",
        action: String = "",
        result: String = "",
        query: String = "",
        dateFrom: Long? = null,
        dateTo: Long? = null,
        limit: Int = 100,
        offset: Int = 0,
    ): Result<AdminAuditLogPageDto> {
        // Blank text filters are omitted, and dates are sent as raw numbers. Limit is clamped to
        // 1..500 (0 becomes 1, 1000 becomes 500) and a negative offset becomes 0. The query
        // therefore always has at least limit and offset.
        val queryParams = listOfNotNull(
            organizationId.takeIf { it.isNotBlank() }?.let { "organizationId=${it.encodeURLParameter()}" },
            userId.takeIf { it.isNotBlank() }?.let { "userId=${it.encodeURLParameter()}" },
            branchId.takeIf { it.isNotBlank() }?.let { "branchId=${it.encodeURLParameter()}" },
            action.takeIf { it.isNotBlank() }?.let { "action=${it.encodeURLParameter()}" },
            result.takeIf { it.isNotBlank() }?.let { "result=${it.encodeURLParameter()}" },
            query.takeIf { it.isNotBlank() }?.let { "query=${it.encodeURLParameter()}" },
            dateFrom?.let { "dateFrom=$it" },
            dateTo?.let { "dateTo=$it" },
            "limit=${limit.coerceIn(1, 500)}",
            "offset=${offset.coerceAtLeast(0)}",
        ).joinToString("&")
        val path = "/api/admin/audit-log?$queryParams"
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                // The admin header is sent only when a token was given, and it can go alongside
                // the session bearer token.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { token -> bearerAuth(token) }
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<AdminAuditLogPageDto>())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ClientRequestException) {
            // 4xx responses are turned into auth failures
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /*
     * Loads the admin release center over HTTP, sending app headers, an optional API token and the
     * session's bearer token, and reports every failure except cancellation as a Result.failure
     * instead of throwing.
     */


    suspend fun getAdminReleaseCenter(): Result<AdminReleaseCenterDto> = try {
        val response = client.get(
            urlString = "$baseUrl/api/admin/releases",
        ) {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The token is read from the current session at call time, so with no session the
            // request goes without a bearer header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // A non-2xx status is thrown so that the catch blocks below turn it into a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<AdminReleaseCenterDto>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        // Ktor throws these when response validation is on, and both 4xx and 5xx are mapped
        // through toAuthFailure.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Fetches the admin alert center and wraps it in a Result, so every failure except cancellation
     * comes back as a value.
     */
    /** Admin use: get alert center from backend (GET /api/admin/alerts). */
    suspend fun getAdminAlertCenter(): Result<AdminAlertCenterDto> = try {
        val response = client.get("$baseUrl/api/admin/alerts") {
            optioAppHeaders()
            // Either header is skipped when its token is null, so the request may carry both, one
            // or neither.
            adminToken?.let { header("X-Api-Token", it) }
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // A non-2xx status is thrown rather than returned, so the catches below turn it into a
        // failed Result.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<AdminAlertCenterDto>())
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being swallowed by the
        // Throwable catch.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP error responses are mapped to an auth failure
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Posts an admin alert-rule update as JSON and returns the decoded alert center, or the error,
     * wrapped in a Result. Credentials come from two sources: a fixed admin token given at
     * construction and the current session's bearer token from shared store state.
     */
    suspend fun updateAdminAlertRule(
        request: AdminAlertRuleUpdateRequest
    ): Result<AdminAlertCenterDto> =
        try {
            val response = client.post("$baseUrl/api/admin/alerts") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin header is sent only when a token was supplied.
                adminToken?.let { header("X-Api-Token", it) }
                // The session is read on every call, so a later login or logout takes effect; a
                // missing session or token sends no Authorization header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            // Non-success statuses are thrown so they reach the catch branches below instead of
            // being decoded as the DTO.
            if (!response.status.isSuccess()) throw response.readFailure()
            Result.success(response.body<AdminAlertCenterDto>())
        } catch (e: CancellationException) {
            // Cancellation is never turned into a failed result.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor raises these for 4xx and 5xx responses when response validation is on; both are
            // mapped from the carried response.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Any other error, such as a network or decoding failure, becomes a failed Result
            // instead of propagating.
            Result.failure(e)
        }

    /*
     * Acknowledges an admin alert over HTTP and returns the updated alert center as a Result.
     * Credentials come from the optional admin token and from the session store's current token, and
     * every failure except cancellation is returned rather than thrown.
     */
    suspend fun acknowledgeAdminAlert(eventId: String): Result<AdminAlertCenterDto> {
        val path = "/api/admin/alerts/$eventId/acknowledge"
        return try {
            val response = client.post("$baseUrl$path") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // Each credential header is added only when its value is non-null, so a call may
                // go out with neither.
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so each call uses whatever session is
                // current.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(emptyMap<String, String>())
            }
            // Non-2xx responses are turned into a backend failure read from the body.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<AdminAlertCenterDto>())
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            // These exceptions arise only when the client throws on 4xx or 5xx responses; both are
            // mapped from the response through toAuthFailure.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /*
     * Sends an admin release-policy update as a JSON POST and returns the parsed release center
     * wrapped in a Result. Cancellation is rethrown and every other failure becomes Result.failure.
     */
    suspend fun updateAdminReleasePolicy(
        request: AdminReleasePolicyUpdateRequest,
    ): Result<AdminReleaseCenterDto> =
        try {
            val response = client.post("$baseUrl/api/admin/releases") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin token header is sent only when a token was configured.
                adminToken?.let { token ->
                    header("X-Api-Token", token)
                }
                // The bearer token is read from the current session each time this runs, so a
                // later login or logout changes later requests.
                OptioSessionStore.context.value?.token?.let { token ->
                    bearerAuth(token)
                }
                setBody(request)
            }
            // Only 2xx counts as success, so a 3xx also fails.
            if (response.status.value !in 200..299) {
                // The thrown failure falls through to the catches below and ends up as
                // Result.failure.
                throw response.readFailure()
            }
            Result.success(response.body<AdminReleaseCenterDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation is propagated; HTTP error responses are mapped to auth failures.
            throw cancelled
        } catch (error: ClientRequestException) {
            // Error responses raised by the client are turned into auth failures built from their
            // response.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /*
     * Fetches the admin import catalog over HTTP and returns every outcome as a Result, so callers get
     * the decoded catalog or a failure, and only cancellation escapes as an exception.
     */
    suspend fun getImportCenterCatalog(): Result<ImportCenterCatalogDto> = try {
        client.get("$baseUrl/api/admin/import/catalog") {
            optioAppHeaders()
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

    /*
     * Fetches an organization's import-center export from the admin API and returns it as a Result
     * instead of throwing. Any HTTP, transport or decoding error becomes a failure, and only coroutine
     * cancellation escapes.
     */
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

    /*
     * Uploads an import-center file to the admin import endpoint as a multipart POST and returns the
     * parsed table or a failure. Credentials come from the optional admin token and the current
     * session token. Every error except cancellation ends up wrapped in a Result.
     */
    suspend fun uploadImportCenterFile(
        organizationId: String,
        entityType: String,
        file: ImportCenterFilePayload,
    ): Result<ImportCenterNormalizedTableDto> = try {
        // Both query values are URL-encoded, so an ID containing characters such as & or spaces
        // cannot break the query string.
        val url = "$baseUrl/api/admin/import/upload?organizationId=${organizationId.encodeURLParameter()}&entityType=${entityType.encodeURLParameter()}"

        val response = client.prepareRequest {
            url(url)
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read while the request is built, so each call uses whatever
            // session is current at that moment.
            OptioSessionStore.context.value?.token?.let { token ->
                bearerAuth(token)
            }

            setBody(
                MultiPartFormDataContent(
                    formData {
                        uploadImportCenterFileFormData(file, this)
                    },
                ),
            )

            method = HttpMethod.Post
        }.execute()

        // Any status outside 2xx is thrown here, and the catch blocks below turn it into a failed
        // result.
        if (response.status.value !in 200..299) throw response.readFailure()

        Result.success(response.body<ImportCenterNormalizedTableDto>())
    } catch (e: CancellationException) {
        // Cancellation is propagated instead of being wrapped into a failed result.
        throw e
    } catch (e: ClientRequestException) {
        // Ktor's 4xx and 5xx exceptions carry the response, so both are mapped through the same
        // failure conversion.
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        // Network, serialization and other unexpected errors become failed results instead of
        // escaping the call.
        Result.failure(e)
    }

    /*
     * Downloads an export file from the admin import API and returns its name, bytes and MIME type in
     * a Result. The method builds an encoded query URL, sends a GET with app headers and optional
     * admin and session tokens, then reads the response. Every error except cancellation comes back as
     * a failed Result.
     */
    suspend fun exportImportCenterFile(
        organizationId: String,
        entityType: String,
        format: String,
        templateOnly: Boolean = false,
    ): Result<ImportCenterFilePayload> = try {
        val url = buildString {
            append("$baseUrl/api/admin/import/export/file")
            append("?organizationId=${organizationId.encodeURLParameter()}")
            append("&entityType=${entityType.encodeURLParameter()}")
            append("&format=${format.encodeURLParameter()}")
            append("&templateOnly=$templateOnly")
        }
        val response = client.get(url) {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The bearer token is read from the shared session store at call time, so it follows
            // whichever session is current.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        if (response.status.value !in 200..299) throw response.readFailure()
        // Without a download name the fallback uses the lowercased format, so "CSV" gives
        // "optio-import.csv"; the MIME type drops parameters, so "text/csv; charset=utf-8" becomes
        // "text/csv".
        Result.success(
            ImportCenterFilePayload(
                fileName = response.downloadFileName() ?: "optio-import.${format.lowercase()}",
                bytes = response.body<ByteArray>(),
                contentType = response.headers[HttpHeaders.ContentType]?.substringBefore(';')
                    ?: ContentType.Application.OctetStream.toString(),
            )
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a failed Result by the catch-all
        // below.
        throw e
    } catch (e: ClientRequestException) {
        // HTTP error responses are mapped to the backend's auth failure
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Sends an admin import-preview request to the configured server with an optional admin token and
     * the current session's bearer token, then returns the decoded preview or a failed Result.
     */
    // Posts the import request with the admin and session credentials and returns the
    // decoded preview; HTTP and transport failures become a failed Result, while
    // cancellation is rethrown.
    suspend fun previewImport(
        request: ImportCenterPreviewRequest,
    ): Result<ImportCenterPreviewDto> =
        try {
            val response =
                client.post("$baseUrl/api/admin/import/preview") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    // With a null adminToken the request goes out without this header.
                    adminToken?.let { header("X-Api-Token", it) }
                    OptioSessionStore.context.value?.token?.let { token ->
                        bearerAuth(token)
                    }
                    setBody(request)
                }
            // Any status outside 200..299, for example 404 or 500, is thrown here so the catch
            // clauses below turn it into a failed Result instead of decoding the body.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<ImportCenterPreviewDto>())
        } catch (e: CancellationException) {
            // This clause must stay ahead of the Throwable catch, or coroutine cancellation would
            // be swallowed into a failed Result.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Posts an import commit to the admin API and reports the outcome as a Result, with only
     * cancellation still thrown. Non-2xx replies and client errors both end up as failures.
     */
    suspend fun commitImport(request: ImportCenterCommitRequest): Result<ImportCenterBatchDto> =
        try {
            val response: HttpResponse = client.post("$baseUrl/api/admin/import/commit") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin token header is sent only when one was given, and the bearer token
                // only when the session context holds one, so a request may carry both, either or
                // neither.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            // Any status outside 200..299 is thrown here. Unless it is one of the types caught
            // below, it lands in the final catch and is returned unchanged.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<ImportCenterBatchDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation must reach the caller instead of becoming a failed Result.
            throw cancelled
        } catch (error: ClientRequestException) {
            // Client-raised 4xx and 5xx exceptions carry their response, which is mapped to the
            // same failure type as other auth calls.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Any other error, including network failures and body decoding errors, is returned as
            // it is.
            Result.failure(error)
        }

    /*
     * Fetches an organization's import batches from an admin endpoint, sending the app headers, an
     * optional API token and the current session's bearer token, and returns the decoded list or the
     * failure as a Result instead of throwing.
     */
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

    /*
     * Sends an admin rollback request for one import batch and returns the outcome as a Result instead
     * of throwing. The request carries app headers, an optional admin token and the session's bearer
     * token if one exists.
     */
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

    /*
     * Fetches an organization's employee list from an admin endpoint and returns it wrapped in a
     * Result. Each request carries the app headers, the optional admin token and, when the shared
     * session store holds one, a bearer token.
     */
    // Cancellation is rethrown; HTTP client and server errors are mapped through toAuthFailure.
    suspend fun listEmployees(organizationId: String): Result<List<UserDto>> = try {
        Result.success(
            client.get("$baseUrl/api/admin/organizations/$organizationId/employees") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so a login that happens after
                // construction is still picked up.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }.readOrThrow<List<UserDto>>()
        )
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: ClientRequestException) {
        Result.failure(throwable.response.toAuthFailure())
    } catch (throwable: ServerResponseException) {
        Result.failure(throwable.response.toAuthFailure())
    } catch (throwable: Throwable) {
        // Any other error, such as a decoding failure, becomes the failure unchanged.
        Result.failure(throwable)
    }

    private suspend inline fun <reified T> HttpResponse.readOrThrow(): T {
        // A status outside 200..299, such as 404, is thrown through readFailure and is never
        // decoded as T.
        if (status.value !in 200..299) {
            throw readFailure()
        }
        return body<T>()
    }

    /*
     * Fetches one organization's admin overview and returns it as a Result, with cancellation as the
     * only exception that escapes. The request carries the app headers, an optional admin token and
     * the current session's bearer token.
     */
    // Builds the authorised GET call, maps a non-success status and reads the body,
    // and turns client, server and other failures into a Result.
    suspend fun getAdminOrganization360(organizationId: String): Result<AdminOrganization360Dto> =
        try {
            val response = client.get("$baseUrl/api/admin/organizations/$organizationId/overview") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // Reads the session at call time; with no context or token, no bearer header is
                // sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // Any status outside 200..299, for example 404, is thrown here and wrapped by the
            // catches below.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<AdminOrganization360Dto>())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw e
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Fetches the organization list from the backend's admin endpoint, optionally filtered by status,
     * business type and module. It returns the list as a Result rather than throwing, except on
     * cancellation.
     */
    suspend fun listOrganizations(
        status: OrganizationStatus? = null,
        businessType: BusinessType? = null,
        module: BusinessModule? = null,
    ): Result<List<OrganizationDto>> {
        // Null filters are dropped, so passing only status and module gives
        // status=NAME&module=NAME.
        val params = listOfNotNull(
            status?.let { "status=${it.name}" },
            businessType?.let { "businessType=${it.name}" },
            module?.let { "module=${it.name}" },
        ).joinToString("&")
        // With no filters, the query string and its question mark are left off.
        val path = "/api/admin/organizations" + (params.takeIf { it.isNotBlank() }?.let { "?$it" } ?: "")
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so it follows the current session.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // Non-2xx statuses are thrown here and turned into Result.failure by the catches
            // below.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<OrganizationDto>>())
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates rather than becoming a failure.
            throw cancelled
        } catch (error: ClientRequestException) {
            // HTTP error responses are mapped through the backend's failure payload
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /*
     * Fetches one page of organizations from the admin endpoint by building a query string from the
     * filters. The request carries the app headers, the admin token and the current session's bearer
     * token, and the decoded page or any failure comes back as a Result.
     */
    // Non-2xx statuses fail with readFailure; client and server errors are mapped with toAuthFailure.
    suspend fun getAdminOrganizationPage(
        status: OrganizationStatus? = null,
        businessType: BusinessType? = null,
        module: BusinessModule? = null,
        query: String = "",
        sort: String = "name",
        ascending: Boolean = true,
        limit: Int = 50,
        offset: Int = 0
    ): Result<AdminOrganizationPageDto> {
        // Null filters and a blank query are dropped, and text values are URL-encoded; for
        // example, status ACTIVE and query "a b" with defaults give
        // status=ACTIVE&query=a%20b&sort=name&direction=asc&limit=50&offset=0.
        val parameters = listOfNotNull(
            status?.let { "status=${it.name}" },
            businessType?.let { "businessType=${it.name}" },
            module?.let { "module=${it.name}" },
            query.takeIf { it.isNotBlank() }?.let { "query=${it.encodeURLParameter()}" },
            "sort=${sort.encodeURLParameter()}",
            "direction=${if (ascending) "asc" else "desc"}",
            "limit=$limit",
            "offset=$offset"
        ).joinToString("&")
        val path = "/api/admin/organizations/page?$parameters"
        return try {
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read on every call, so the latest session is used; with no
                // session, no Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { token -> bearerAuth(token) }
            }
            // This check runs before decoding so that an error body is never parsed as the page
            // DTO.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<AdminOrganizationPageDto>())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /*
     * Sends an admin balance top-up for an organization over Ktor and maps the outcome to a Result.
     * Each call builds a JSON body, adds the app headers, the admin token and the current session's
     * bearer token when present, then decodes an OrganizationDto or a failure.
     */


    /**
     * A null adminToken means requests go out without the X-Api-Token header.
     */
    // Posts a balance top-up to the admin organization endpoint and turns the response, or any failure, into a Result.
    suspend fun topUpBalance(
        organizationId: String,
        amountTenge: Long,
        comment: String = "",
        branchId: String = "",
        invoiceNumber: String = "",
        idempotencyKey: String = "",
    ): Result<OrganizationDto> {
        val path = "/api/admin/organizations/$organizationId/balance/top-up"
        val request = TopUpBalanceRequest(amountTenge, comment, branchId, invoiceNumber, idempotencyKey)
        return try {
            val response = client.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { token ->
                    header("X-Api-Token", token)
                }
                // The session token is read at request time, so each call uses whichever session
                // is current, and no bearer header is sent without one.
                OptioSessionStore.context.value?.token?.let { token ->
                    bearerAuth(token)
                }
                setBody(request)
            }
            // Non-2xx responses are turned into the backend's error and reported as a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<OrganizationDto>())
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

    /*
     * Fetches an organization's branch billing accounts from an admin HTTP endpoint and returns them
     * as a Result rather than throwing. Each request carries the app headers, the admin token when one
     * is configured and the current session's bearer token when present. Error statuses and Ktor
     * client or server exceptions become failed Results, but cancellation still propagates.
     */
    suspend fun listBranchBillingAccounts(
        organizationId: String
    ): Result<List<BranchBillingAccountDto>> = try {
        val statement = client.prepareRequest {
            url("$baseUrl/api/admin/organizations/$organizationId/billing/branches")
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session token is read when the request is built, so a call made without a
            // session goes out with no Authorization header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            method = HttpMethod.Get
        }
        val response = statement.execute()
        // Non-success statuses are thrown here so the catch blocks turn them into a failed Result
        // instead of decoding an error body as a list.
        if (!response.status.isSuccess()) throw response.readFailure()
        Result.success(response.body<List<BranchBillingAccountDto>>())
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Fetches an organization's billing diagnostics from an admin endpoint and returns a Result, so
     * callers get the decoded DTO or a failure instead of an exception; only cancellation is rethrown.
     */
    suspend fun getBillingDiagnostics(organizationId: String): Result<BillingDiagnosticsDto> {
        val path = "/api/admin/organizations/$organizationId/billing/diagnostics"
        return try {
            val response: HttpResponse = client.get(baseUrl + path) {
                optioAppHeaders()
                // Each credential is optional: a null admin token or session token leaves out that
                // header.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // A non-2xx status such as 404 is thrown here so that a catch below returns it as a
            // failure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BillingDiagnosticsDto>())
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            // When Ktor validates responses it throws this for 4xx, and the failure is built from
            // the attached response.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Any other error, such as a network or decoding failure, is returned unchanged as a
            // failure.
            Result.failure(error)
        }
    }

    /*
     * Posts a billing charge request as JSON to the admin endpoint and returns a Result holding either
     * the decoded charge result or the failure, so callers never see an exception except cancellation.
     */
    /** Runs the daily access charge for a branch user through the admin billing endpoint. */
    suspend fun runDailyAccessCharge(
        organizationId: String,
        branchId: String,
        userId: String,
        dryRun: Boolean,
        idempotencyKey: String
    ): Result<BillingChargeRunResultDto> {
        val request = BillingChargeRunRequest(branchId, userId, dryRun, idempotencyKey)
        return try {
            val response = client.post(baseUrl + "/api/admin/organizations/$organizationId/billing/charge") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // The admin token header is sent only when one was configured, and the bearer
                // token is read from the current session context at call time, so with no session
                // no bearer token is sent.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            // Non-2xx responses are turned into a backend failure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BillingChargeRunResultDto>())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still works, since the Throwable
            // catch below would otherwise turn it into a failure.
            throw e
        } catch (e: ClientRequestException) {
            // Ktor's client and server response exceptions keep their response, which
            // toAuthFailure turns into the failure value.
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            // Any other error, such as a body decoding error, is returned unchanged as the
            // failure.
            Result.failure(e)
        }
    }

    /*
     * Fetches an organization's billing ledger, filtered by optional criteria, and returns it wrapped
     * in a Result. The query string holds only the filters that were supplied. Each request sends the
     * app headers, an optional admin token and the current session's bearer token, and any error
     * becomes a failed Result.
     */
    suspend fun listBranchBillingLedger(
        organizationId: String,
        branchId: String? = null,
        employeeUserId: String? = null,
        operationType: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        limit: Int? = null,
    ): Result<BranchBillingLedgerDto> {
        // Null or blank filters are dropped and the rest are URL-encoded. The limit is clamped, so
        // 0 becomes 1 and 900 becomes 500.
        val q = listOfNotNull(
            branchId?.takeIf { it.isNotBlank() }?.let { "branchId=${it.encodeURLParameter()}" },
            employeeUserId?.takeIf { it.isNotBlank() }?.let { "employeeUserId=${it.encodeURLParameter()}" },
            operationType?.takeIf { it.isNotBlank() }?.let { "operationType=${it.encodeURLParameter()}" },
            dateFrom?.takeIf { it.isNotBlank() }?.let { "dateFrom=${it.encodeURLParameter()}" },
            dateTo?.takeIf { it.isNotBlank() }?.let { "dateTo=${it.encodeURLParameter()}" },
            limit?.let { "limit=${it.coerceIn(1, 500)}" },
        ).joinToString("&")
        // With no filters the suffix is empty, so the URL never ends in a bare "?".
        val queryPart = q.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
        return runCatching {
            val response = client.get("$baseUrl/api/admin/organizations/$organizationId/billing/ledger$queryPart") {
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The token is read from the session store each time a request is made. With no
                // session or token, no Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // The failure from readFailure is thrown so that runCatching captures it and the fold
            // below maps it like any other error.
            if (!response.status.isSuccess()) throw response.readFailure()
            response.body<BranchBillingLedgerDto>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                // HTTP error responses are mapped to auth failures; cancellation is propagated.
                when (e) {
                    is ClientRequestException -> Result.failure(e.response.toAuthFailure())
                    is ServerResponseException -> Result.failure(e.response.toAuthFailure())
                    is CancellationException -> throw e
                    else -> Result.failure(e)
                }
            },
        )
    }

    /*
     * Sends a branch balance top-up to the admin billing API and returns the updated account as a
     * Result. The HTTP client and the optional API token are built once from the platform context when
     * the class is created. The session bearer token is read again on every call, so each request uses
     * the current session.
     */
    /**
     * Read only once; when it is null, no X-Api-Token header is ever sent.
     */

    // Posts a top-up for a branch balance; HTTP error responses are mapped to auth failures,
    // other errors are returned as failures and cancellation is rethrown.
    suspend fun topUpBranchBalance(
        organizationId: String,
        branchId: String,
        amountTenge: Long,
        comment: String = "",
        invoiceNumber: String = "",
        idempotencyKey: String = "",
    ): Result<BranchBillingAccountDto> = try {
        // For example, organizationId "o1" and branchId "b2" give
        // "/api/admin/organizations/o1/billing/branches/b2/top-up".
        val path = "/api/admin/organizations/$organizationId/billing/branches/$branchId/top-up"
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url("$baseUrl$path")
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // When there is no session or token, the request goes out without an Authorization
                // header.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(
                    TopUpBalanceRequest(
                        amountTenge,
                        comment,
                        branchId,
                        invoiceNumber,
                        idempotencyKey,
                    ),
                )
                method = HttpMethod.Post
            },
            client,
        ).execute()
        val status = response.status.value
        // Whatever readFailure builds is thrown here and caught by the handlers below, so a
        // non-2xx status still ends as a failed Result.
        if (status !in 200..299) throw response.readFailure()
        Result.success(response.call.body<BranchBillingAccountDto>())
    } catch (e: CancellationException) {
        // This catch must come before the Throwable catch so coroutine cancellation propagates
        // instead of becoming a failed Result.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Sends an admin request that sets a branch's daily billing rate and returns the updated billing
     * account wrapped in a Result. It builds a JSON POST carrying the admin token and the current
     * session's bearer token, and turns error statuses and exceptions into failed Results instead of
     * throwing.
     */
    suspend fun updateBranchDailyRate(
        organizationId: String,
        branchId: String,
        dailyRateTenge: Long,
    ): Result<BranchBillingAccountDto> =
        try {
            val response = client.post("$baseUrl/api/admin/organizations/$organizationId/billing/branches/$branchId/rate") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // Each of these two headers is added only when its token is non-null, so the
                // request can go out with either, both or neither.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(UpdateBranchDailyRateRequest(dailyRateTenge))
            }
            // A status outside 200..299, such as 404, is thrown here so that the catch clauses
            // below turn it into a failed Result.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<BranchBillingAccountDto>())
        } catch (error: CancellationException) {
            // Cancellation is not turned into a failed Result; it stops the calling coroutine.
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /*
     * Sends an admin request setting an organization's daily rate in tenge and returns the branch
     * billing accounts the server sends back. Every outcome becomes a Result except coroutine
     * cancellation, which is rethrown.
     */
    suspend fun updateOrganizationDailyRate(organizationId: String, dailyRateTenge: Long): Result<List<BranchBillingAccountDto>> =
        try {
            val response = client.post(baseUrl + "/api/admin/organizations/$organizationId/billing/rate") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The session token is read at call time, so without a stored context or token no
                // Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(UpdateOrganizationDailyRateRequest(dailyRateTenge))
            }
            // Error statuses returned without an exception, e.g. 404, throw the failure from
            // readFailure so a catch branch below returns it.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<List<BranchBillingAccountDto>>())
        } catch (e: CancellationException) {
            // Rethrown so cancelling the calling coroutine propagates instead of becoming a failed
            // Result.
            throw e
        } catch (e: ClientRequestException) {
            // HTTP error responses raised by the client are turned into auth failures
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: Throwable) {
            Result.failure(e)
        }

    /*
     * Posts an organization status change to the admin endpoint and wraps the outcome in a Result, so
     * callers get either the updated OrganizationDto or a failure instead of an exception.
     * Cancellation is the only error rethrown.
     */
    suspend fun changeOrganizationStatus(
        organizationId: String,
        status: OrganizationStatus,
        reason: String = "",
    ): Result<OrganizationDto> =
        try {
            val response =
                client.post("$baseUrl/api/admin/organizations/$organizationId/status") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    // Each credential is added only when present; with neither token set, the
                    // request goes out without auth headers.
                    adminToken?.let { header("X-Api-Token", it) }
                    OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                    setBody(ChangeOrganizationStatusRequest(status, reason))
                }

            // A 404, for example, makes readFailure's value get thrown here, then caught below and
            // returned as a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<OrganizationDto>())
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still propagates rather than being turned into a
            // failed Result.
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /*
     * Posts a JSON password-reset request for one employee of an organization to an admin endpoint and
     * turns every outcome into a Result holding either the returned user or the failure.
     */


    /**
     * Resets the password of a user in an organization. Cancellation is rethrown;
     * client and server errors are mapped through [toAuthFailure], any other error
     * becomes a failed result.
     */
    suspend fun resetAdminUserPassword(
        organizationId: String,
        userId: String,
        request: ResetUserPasswordRequest,
    ): Result<UserDto> = try {
        val response = client.post("$baseUrl/api/admin/organizations/$organizationId/employees/$userId/password/reset") {
            contentType(ContentType.Application.Json)
            // The X-Api-Token header is sent only when adminToken is non-null.
            adminToken?.let { header("X-Api-Token", it) }
            setBody(request)
        }
        // Whatever readFailure returns is thrown here and caught by the clauses below, so a status
        // such as 404 ends as a failed Result rather than a decoded body.
        if (response.status.value !in 200..299) throw response.readFailure()
        Result.success(response.body<UserDto>())
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: ClientRequestException) {
        Result.failure(cause.response.toAuthFailure())
    } catch (cause: ServerResponseException) {
        Result.failure(cause.response.toAuthFailure())
    } catch (cause: Throwable) {
        Result.failure(cause)
    }

    /*
     * Fetches one employee's support state with an admin GET, sending app headers, an optional admin
     * token and the current session's bearer token.
     */
    // Fetches the support state of an organization employee; HTTP errors become failed results,
    // cancellation is rethrown.
    suspend fun getAdminUserSupportState(
        organizationId: String,
        userId: String,
    ): Result<AdminUserSupportStateDto> = try {
        val response = client.get(baseUrl + "/api/admin/organizations/$organizationId/employees/$userId/support") {
            optioAppHeaders()
            adminToken?.let { header("X-Api-Token", it) }
            // The session is read on each call, so with no session context or token the request
            // goes out without an Authorization header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
        }
        // Non-2xx statuses are thrown here so they reach the catch blocks below and come back as a
        // failed Result.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<AdminUserSupportStateDto>())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: ClientRequestException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: ServerResponseException) {
        Result.failure(error.response.toAuthFailure())
    } catch (error: Throwable) {
        Result.failure(error)
    }

    /*
     * Sends one admin support action for an organization employee as a JSON POST and returns the
     * outcome as a Result. Every error except cancellation comes back as a failure rather than being
     * thrown.
     */
    suspend fun performAdminUserSupportAction(
        organizationId: String,
        userId: String,
        action: String,
        reason: String,
        durationMinutes: Int,
        idempotencyKey: String,
        sessionId: String = "",
    ): Result<AdminUserSupportActionResultDto> = try {
        val path = "/api/admin/organizations/$organizationId/employees/$userId/support/actions"
        val response = client.post(baseUrl + path) {
            contentType(ContentType.Application.Json)
            optioAppHeaders()
            // The X-Api-Token header is added only when adminToken is non-null.
            adminToken?.let { header("X-Api-Token", it) }
            // The bearer token is read from the session store on each call, so without a session
            // token the request carries no Authorization header.
            OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            setBody(AdminUserSupportActionRequest(action, reason, durationMinutes, idempotencyKey, sessionId))
        }
        // Whatever readFailure returns is thrown here, so one of the catch clauses below turns it
        // into a failure.
        if (response.status.value !in 200..299) {
            throw response.readFailure()
        }
        Result.success(response.body<AdminUserSupportActionResultDto>())
    } catch (e: CancellationException) {
        // Cancellation is propagated; client and server HTTP errors become auth failures.
        throw e
    } catch (e: ClientRequestException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: ServerResponseException) {
        Result.failure(e.response.toAuthFailure())
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /*
     * Sends the password recovery completion as a JSON POST to the configured base URL and returns a
     * Result, so callers get either the parsed DTO or a failure instead of an exception.
     */


    // Sends the password recovery completion request. A non-success status or a client or server
    // error becomes a failure result; cancellation is rethrown.
    suspend fun completePasswordRecovery(
        token: String,
        newPassword: String,
        twoFactorCode: String = "",
    ): Result<CompletePasswordRecoveryResultDto> =
        try {
            val response = client.post("$baseUrl/api/auth/recovery/complete") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // twoFactorCode is always sent, as an empty string when the caller omits it.
                setBody(CompletePasswordRecoveryRequest(token = token, newPassword = newPassword, twoFactorCode = twoFactorCode))
            }
            // A 204 passes, while a 302 or 404 throws; whatever readFailure returns then lands in
            // the catch blocks below.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }
            Result.success(response.body<CompletePasswordRecoveryResultDto>())
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /*
     * Sends a password recovery request for a phone number as a JSON POST and returns the outcome as a
     * Result, so callers see failures as values while coroutine cancellation still propagates.
     */
    suspend fun requestPasswordRecovery(phone: String): Result<RequestPasswordRecoveryResultDto> =
        try {
            val response = client.post("$baseUrl/api/auth/recovery/request") {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                setBody(RequestPasswordRecoveryRequest(phone))
            }
            when {
                // Only 2xx statuses decode the body; any other status throws whatever readFailure
                // returns, which the catches below turn into a failed Result.
                response.status.value in 200..299 -> Result.success(response.body<RequestPasswordRecoveryResultDto>())
                else -> throw response.readFailure()
            }
        } catch (error: CancellationException) {
            // Rethrown because the Throwable branch below would otherwise swallow coroutine
            // cancellation into a failed Result.
            throw error
        } catch (error: ClientRequestException) {
            // HTTP error responses are turned into auth failures
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // Network, decoding and readFailure errors arrive here and are passed through
            // unchanged.
            Result.failure(error)
        }

    /*
     * Posts a TOTP recovery begin request for one employee of an organization and turns every outcome
     * into a Result rather than throwing. Non-2xx statuses become a failure via readFailure, client or
     * server exceptions carrying a response go through toAuthFailure, and cancellation alone escapes.
     */


    suspend fun beginTotpRecovery(
        org: String,
        user: String,
        request: TotpRecoveryBeginRequest
    ): Result<TotpRecoverySetupDto> {
        return try {
            val path = "/api/admin/organizations/$org/employees/$user/totp-recovery/begin"
            val response = client.post(baseUrl + path) {
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                // Both credentials may be sent together: the admin token header when configured
                // and the current session's bearer token when one exists; with neither, the
                // request carries no credentials.
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { token ->
                    bearerAuth(token)
                }
                setBody(request)
            }

            // A 404 goes to readFailure, and the thrown exception is caught below as a plain
            // Throwable and returned as a failure.
            if (response.status.value !in 200..299) {
                throw response.readFailure()
            }

            Result.success(response.body<TotpRecoverySetupDto>())
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw error
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /*
     * Posts JSON requests to an auth HTTP API and returns each outcome as a Result instead of
     * throwing. Both methods send the shared app headers. Client and server error exceptions are
     * mapped through toAuthFailure, and cancellation is rethrown. confirmTotpRecovery can authenticate
     * with an admin token and the stored session token, while postAuth saves the returned session into
     * OptioSessionStore.
     */
    suspend fun confirmTotpRecovery(
        org: String,
        user: String,
        request: TotpRecoveryConfirmRequest,
    ): Result<TotpRecoveryResultDto> =
        try {
            val response =
                client.post("$baseUrl/api/admin/organizations/$org/employees/$user/totp-recovery/confirm") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    // The admin token header is added only when one was configured.
                    adminToken?.let { header("X-Api-Token", it) }
                    // The bearer header is sent only if a session context with a token is
                    // currently stored, otherwise the request goes without it.
                    OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                    setBody(request)
                }
            // A non-2xx status becomes the exception from readFailure, which one of the catch
            // blocks below turns into a failure Result.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<TotpRecoveryResultDto>())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ClientRequestException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: ServerResponseException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: Throwable) {
            Result.failure(cause)
        }

    private suspend inline fun <reified Request> postAuth(
        path: String,
        request: Request,
    ): Result<SessionDto> =
        try {
            val response =
                client.post("$baseUrl$path") {
                    contentType(ContentType.Application.Json)
                    optioAppHeaders()
                    setBody(request)
                }.body<AuthResponse>()
            // The session is stored before success is returned, and it is not stored if the call
            // fails.
            OptioSessionStore.set(response.session)
            Result.success(response.session)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: ClientRequestException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: ServerResponseException) {
            Result.failure(cause.response.toAuthFailure())
        } catch (cause: Throwable) {
            Result.failure(cause)
        }

    /*
     * Wraps authenticated GET, POST and DELETE calls into Kotlin Result values. Each helper reads the
     * current session token, sends the request with the app headers and a bearer token, and decodes a
     * 2xx body into the reified Response type. A non-2xx status or a thrown client or server response
     * exception becomes a failure built from the response. Any other error, including a missing token,
     * becomes a failure as it is, and only cancellation escapes.
     */


    /**
     * baseUrl and each path are joined by plain concatenation, so "base/api" plus "/me" gives
     * "base/api/me" with no slash added or removed.
     */
    private suspend inline fun <reified Response> authenticatedGet(path: String): Result<Response> =
        try {
            // The token is read afresh on every call. A null context or token throws
            // IllegalStateException here, which the last catch turns into a failed Result before
            // any request is sent.
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.get(baseUrl + path) {
                optioAppHeaders()
                bearerAuth(token)
            }
            // A status such as 404 or 302 fails here even when the client itself did not throw,
            // with readFailure building the error from the response.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            // A thrown client error is converted through its response rather than returned as the
            // raw exception.
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            // This catch also covers the missing-token error and body decoding failures.
            Result.failure(error)
        }

    private suspend inline fun <reified Request, reified Response> authenticatedPost(
        path: String,
        request: Request,
    ): Result<Response> =
        try {
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.post(baseUrl + path) {
                // The JSON content type is set so that the body below is sent as JSON.
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                bearerAuth(token)
                setBody(request)
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    private suspend inline fun <reified Response> authenticatedDelete(path: String): Result<Response> =
        try {
            val token = OptioSessionStore.context.value?.token
                ?: error("Session token is missing")
            val response = client.delete(baseUrl + path) {
                optioAppHeaders()
                bearerAuth(token)
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            // As with GET, the body is decoded into Response, so the chosen type must match what
            // the server returns on delete.
            Result.success(response.body<Response>())
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must propagate instead of becoming a failed result
            throw cancelled
        } catch (error: ClientRequestException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: ServerResponseException) {
            Result.failure(error.response.toAuthFailure())
        } catch (error: Throwable) {
            Result.failure(error)
        }

    /*
     * Wraps a Ktor HTTP client for calls to an auth backend and returns each outcome as a Kotlin
     * Result instead of throwing. adminGet and adminPost build a request on baseUrl, add the app
     * headers, an optional X-Api-Token and the current session bearer token, then turn a non-2xx
     * status into a BackendApiException through readFailure. Ktor's client and server exceptions are
     * mapped through toAuthFailure, and cancellation is rethrown so coroutine cancellation still
     * propagates. safeCall applies the same mapping to any block.
     */


    // Inline and reified so that body<Response>() keeps the concrete response type at each call
    // site.
    private suspend inline fun <reified Response> adminGet(path: String): Result<Response> {
        return try {
            val response = client.request(baseUrl + path) {
                method = HttpMethod.Get
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                // The token is read from the session store on every call; with no context or
                // token, no Authorization header is sent.
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
            }
            // With Ktor's default expectSuccess off, non-2xx replies do not throw, so this check
            // is what rejects them; the thrown exception is then caught by the Throwable branch
            // and returned as a failure.
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private suspend inline fun <reified Request, reified Response> adminPost(
        path: String,
        request: Request,
    ): Result<Response> {
        return try {
            val response = client.request(baseUrl + path) {
                method = HttpMethod.Post
                // The JSON content type lets ContentNegotiation serialize the request body.
                contentType(ContentType.Application.Json)
                optioAppHeaders()
                adminToken?.let { header("X-Api-Token", it) }
                OptioSessionStore.context.value?.token?.let { bearerAuth(it) }
                setBody(request)
            }
            if (response.status.value !in 200..299) throw response.readFailure()
            Result.success(response.body<Response>())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private suspend inline fun <T> safeCall(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ClientRequestException) {
            Result.failure(e.response.toAuthFailure())
        } catch (e: ServerResponseException) {
            Result.failure(e.response.toAuthFailure())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private suspend fun HttpResponse.toAuthFailure(): Throwable = BackendApiException(
        parseBackendError(bodyAsText(), status.value),
    )

    private suspend fun HttpResponse.readFailure(): BackendApiException {
        val responseBody = bodyAsText()
        return readFailure(responseBody)
    }

    private fun HttpResponse.readFailure(responseBody: String): BackendApiException {
        val contentType = headers[HttpHeaders.ContentType].orEmpty()
        // HTML responses carry no backend error payload; only the status is kept.
        val htmlGatewayError = contentType.contains("text/html", ignoreCase = true) ||
            responseBody.trimStart().startsWith("<")
        // For example, a 502 with an HTML body yields details with null fields and status 502, and
        // parseBackendError is not called.
        val details = if (htmlGatewayError) {
            BackendErrorDetails(null, null, status.value)
        } else {
            parseBackendError(responseBody, status.value)
        }
        return BackendApiException(details)
    }
}

/*
 * Supplies shared request helpers for the backend client: reading and cleaning download file names
 * from headers, timeout wrappers that yield null instead of failing, and identification headers
 * built from platform values that are read again on every call.
 */

/**
 * Prefers the percent-encoded filename* form over the plain filename form, so attachment;
 * filename*=UTF-8''a%20b.pdf gives "a b.pdf". Returns null when the header is missing or neither
 * form matches.
 */
private fun HttpResponse.downloadFileName(): String? {
    val disposition = headers[HttpHeaders.ContentDisposition] ?: return null
    val encoded = Regex("""filename\*=UTF-8''([^;]+)""", RegexOption.IGNORE_CASE)
        .find(disposition)
        ?.groupValues
        ?.getOrNull(1)
    if (!encoded.isNullOrBlank()) return encoded.decodeURLPart()
    return Regex("""filename="?([^";]+)""", RegexOption.IGNORE_CASE)
        .find(disposition)
        ?.groupValues
        ?.getOrNull(1)
}

/**
 * Turns quotes, backslashes and line breaks into underscores so the name cannot close a quoted
 * header value or begin a new header line.
 */
private fun String.safeHeaderFileName(): String =
    replace('"', '_').replace('\\', '_').replace('\r', '_').replace('\n', '_')

// Yields null on timeout or on a cancellation that does not come from the caller's own scope.
private suspend fun <T> withFailOpenRequestTimeout(
    timeoutMillis: Long,
    request: suspend () -> T,
): T? {
    // A timeout of zero or less runs the request with no limit and lets its exceptions through.
    if (timeoutMillis <= 0L) return request()
    return try {
        withTimeoutOrNull(timeoutMillis) { request() }
    } catch (error: CancellationException) {
        // An active context means the caller itself was not cancelled, so the cancellation came
        // from inside the request.
        if (currentCoroutineContext().isActive) null else throw error
    }
}

private const val APP_UPDATE_POLICY_CACHE_TTL_MS = 60L * 60L * 1_000L


/**
 * Returns null only on timeout, and any cancellation propagates to the caller.
 */
suspend fun <T> withSavedSessionRequestTimeout(
    timeoutMillis: Long,
    request: suspend () -> T,
): T? {
    if (timeoutMillis <= 0L) return request()
    return withTimeoutOrNull(timeoutMillis) { request() }
}

private fun HttpRequestBuilder.optioAppHeaders() {
    header("X-Optio-Platform", optioClientPlatform())
    // Falls back to build 1 and version 1.0.0 when the platform lookups throw.
    header("X-Optio-Build", runCatching { platformClientBuild() }.getOrDefault(1).toString())
    header("X-Optio-Version", runCatching { platformClientVersion() }.getOrDefault("1.0.0"))
    header("X-Request-Id", nextOptioRequestId())
}

private fun optioClientPlatform(): String {
    val platformName = platform.name.lowercase()
    return when {
        platformName.contains("android") -> "android"
        platformName.contains("ios") -> "ios"
        else -> "desktop"
    }
}

private fun nextOptioRequestId(): String {
    // The random part is always six digits, from 100000 to 999998, because the upper bound of
    // nextInt is exclusive.
    return "client-${optioClientPlatform()}-$platformTimeMillis-${Random.nextInt(100_000, 999_999)}"
}

/**
 * Trims and then percent-encodes, so " a/b " becomes a%2Fb.
 */
private fun String.pathSegment(): String = trim().encodeURLParameter()

fun defaultBackendUrl(): String = platformBackendBaseUrl()

/**
 * Joins the base address and a path with exactly one slash between them.
 */
private fun String.apiUrl(path: String): String = trimEnd('/') + "/" + path.trimStart('/')

// Maps a failure through transform; cancellation is rethrown instead.
private inline fun <T> Result<T>.mapRuntimeFailure(transform: (Throwable) -> Throwable): Result<T> =
    fold(
        onSuccess = { this },
        onFailure = { error -> if (error is CancellationException) throw error else Result.failure(transform(error)) },
    )

private fun Throwable.rootCause(): Throwable? = generateSequence(this) { it.cause }.last()

// The file goes as the "file" part, with its own content type and a safe file name.
private fun uploadImportCenterFileFormData(file: ImportCenterFilePayload, builder: FormBuilder) {
    builder.append(
        "file",
        file.bytes,
        Headers.build {
            append(HttpHeaders.ContentType, file.contentType)
            append(HttpHeaders.ContentDisposition, "filename=\"${file.fileName.safeHeaderFileName()}\"")
        },
    )
}
