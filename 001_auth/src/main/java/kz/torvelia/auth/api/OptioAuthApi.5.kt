/*
 * Loads the app-update policy for one platform, build, version and signed-in user, and keeps the
 * result in a runtime cache keyed by those values. Reads hit the cache unless a refresh is forced.
 * A request that times out, gets 404 or 5xx, or cannot reach the server yields a compatible policy
 * rather than an error. Other non-success statuses and decoding errors become failed Results.
 * Every success, fallbacks included, is saved back to the cache.
 */
package kz.torvelia.auth.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class OptioAuthApi(
    private val baseUrl: String,
    private val client: HttpClient,
    private val json: Json,
    private val appUpdatePolicyRequestTimeoutMillis: Long,
) {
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

}
