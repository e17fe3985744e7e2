/*
 * Supplies shared request helpers for the backend client: reading and cleaning download file names
 * from headers, timeout wrappers that yield null instead of failing, and identification headers
 * built from platform values that are read again on every call.
 */
package kz.torvelia.auth.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.decodeURLPart
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kz.torvelia.core.platform
import kz.torvelia.core.platformBackendBaseUrl
import kz.torvelia.core.platformClientBuild
import kz.torvelia.core.platformClientVersion
import kz.torvelia.core.platformTimeMillis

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

private const val APP_UPDATE_POLICY_REQUEST_TIMEOUT_MS = 3_000L
private const val APP_UPDATE_POLICY_CACHE_TTL_MS = 60L * 60L * 1_000L

private const val SAVED_SESSION_REQUEST_TIMEOUT_MS = 3_000L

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
