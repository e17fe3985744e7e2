/*
 * Covers two behaviours of appUpdatePolicy. When the check fails, most failures still answer with
 * a compatible policy; a 401 does not. When it succeeds, the result is cached under a key built
 * from base URL, platform, build, version and the signed-in user, and forceRefresh replaces that
 * cached entry. backend.seen counts the requests to show which answers came from the cache.
 */
package kz.torvelia.auth.api

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.net.ConnectException
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The start asks for the update policy and must never be blocked by the check itself. */
internal class AppUpdatePolicyTest : SessionTest() {
    @Test
    fun `update check fails open on timeout, 404, 5xx and network errors but not on 401`() = blocking {
        // The 500 ms limit bounds the update-policy request, so the 5 000 ms stall below is sure
        // to time out.
        val backend = FakeBackend(timeoutMillis = 500)
        // forceRefresh skips the cache, so every check in this test reaches the backend.
        suspend fun check() = backend.api.appUpdatePolicy("desktop", 41, "1.0.0", forceRefresh = true)
        // Failing open means returning the compatible policy for the same platform and build. Only
        // the message is taken from the result itself.
        suspend fun assertFailsOpen() = check().getOrThrow().let { assertEquals(AppUpdatePolicyDto.compatible("desktop", 41, it.message), it) }
        backend.status = HttpStatusCode.NotFound
        assertFailsOpen()
        backend.status = HttpStatusCode.ServiceUnavailable
        assertFailsOpen()
        backend.failure = ConnectException("Connection refused")
        assertFailsOpen()
        backend.failure = null
        backend.status = HttpStatusCode.Unauthorized
        // A 401 is the one case asserted here that comes back as a failure instead of a compatible
        // policy.
        assertTrue(check().isFailure)
        // The stalled request goes last, once the client is warm, so it reaches the backend in time.
        backend.status = HttpStatusCode.OK
        backend.stallMillis = 5_000
        // The stall outlasts the 500 ms limit, so the check times out and still fails open.
        assertFailsOpen()
        // The count is 5 requests: 404, 503, refused connection, 401 and the stall. The refused
        // one counts because the engine records a request before it throws.
        assertEquals(5, backend.seen.size)
    }

    @Test
    fun `update policy is cached per backend, build, version and user until a forced refresh`() = blocking {
        val backend = FakeBackend()
        // Positional fields in order: platform, current build, minimum build, another build, two
        // flags, download path, message.
        val policy = AppUpdatePolicyDto("desktop", 42, 40, 45, false, true, "/download", "Доступна новая версия")
        backend.reply = Json.encodeToString(AppUpdatePolicyDto.serializer(), policy)
        assertEquals(policy, backend.api.appUpdatePolicy("desktop", 42, "1.0 beta").getOrThrow())
        // With no session the audience parameter is present but empty, and "1.0 beta" is encoded
        // as 1.0%20beta.
        assertEquals("GET /api/app-update-policy?platform=desktop&build=42&version=1.0%20beta&audience=", backend.last())
        backend.reply = "{}"
        // The reply is now "{}", but the cached policy is returned and no second request is made.
        assertEquals(policy, backend.api.appUpdatePolicy("desktop", 42, "1.0 beta").getOrThrow())
        assertEquals(1, backend.seen.size, "served from the cache")
        // The cache key is base URL, platform, build, version and audience joined by "|". With no
        // session it ends in an empty audience.
        assertEquals(policy, AppUpdatePolicyRuntimeCache.load("http://backend.test|desktop|42|1.0 beta|"))

        signIn()
        // The sample session's user id is the string "id", so the key changes and the request goes
        // out. Against the "{}" reply it then fails.
        assertTrue(backend.api.appUpdatePolicy("desktop", 42, "1.0 beta").isFailure, "another user is another key")
        assertEquals("GET /api/app-update-policy?platform=desktop&build=42&version=1.0%20beta&audience=id", backend.last())
        // Clearing the session returns the audience to empty, so the key matches the first cached
        // entry again.
        OptioSessionStore.clear()

        val forced = policy.copy(forceUpdate = true)
        backend.reply = Json.encodeToString(AppUpdatePolicyDto.serializer(), forced)
        // A forced refresh overwrites the cached entry, so the plain call after it returns the
        // forced policy without a request. That gives three requests in total.
        assertEquals(forced, backend.api.appUpdatePolicy("desktop", 42, "1.0 beta", forceRefresh = true).getOrThrow())
        assertEquals(forced, backend.api.appUpdatePolicy("desktop", 42, "1.0 beta").getOrThrow())
        assertEquals(3, backend.seen.size)
    }
}
