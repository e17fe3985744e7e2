/*
 * Drives the account-level calls of OptioAuthApi through FakeBackend and checks three things: the
 * request line each call sends, the headers it carries, and how a failure comes back as a typed
 * exception. backend.call answers with a full sample body, checks that the result decodes back to
 * that body and returns the request as "METHOD /path?query body". signIn stores the sample
 * session, so the bearer is always "token", and SessionTest clears the store after every test so
 * no session leaks into the next one.
 */
package kz.torvelia.auth.api

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

internal class AccountApiTest : SessionTest() {
    @Test
    fun `health, readiness, auth health and metrics`() = blocking {
        // The admin token fills the middle slot of credentials(), which is why the expected string
        // reads "token|adm|desktop".
        val backend = FakeBackend(adminToken = "adm")
        signIn()
        assertEquals("GET /health", backend.call(BackendHealthDto.serializer()) { health() })
        assertEquals("GET /ready", backend.call(BackendReadinessDto.serializer()) { readiness() })
        assertEquals("GET /api/health", backend.call(AuthHealthDto.serializer()) { getAuthHealth() })
        assertEquals("GET /api/metrics", backend.call(ObservabilitySnapshotDto.serializer()) { observability() })
        // credentials() builds its set in the order the requests were seen, so last() is the most
        // recent distinct combination. All four health calls share one combination.
        assertEquals("Bearer token|adm|desktop", backend.credentials().last())
        val headers = backend.seen.last().headers
        assertEquals("1" to "1.0.0", headers["X-Optio-Build"] to headers["X-Optio-Version"])
        // The request id is "client-desktop-", then a run of digits, then exactly six digits, so
        // only the shape is checked and not the value.
        assertTrue(headers["X-Request-Id"]!!.matches(Regex("client-desktop-\\d+-\\d{6}")))

        // Auth health sorts its failures into timeouts and unreachable backends.
        backend.failure = ConnectTimeoutException("connect timeout")
        // A connect timeout thrown by the engine reaches the caller as TimeoutRequestException,
        // not as the raw Ktor exception.
        assertIs<TimeoutRequestException>(backend.api.getAuthHealth().exceptionOrNull())
        backend.failure = null
        backend.status = HttpStatusCode.ServiceUnavailable
        // A 503 reply counts as an unreachable backend, so it gets the same exception type as a
        // network failure.
        assertIs<NetworkConnectionException>(backend.api.getAuthHealth().exceptionOrNull())
    }

    @Test
    fun `client error report fills in the running app and carries the session`() = blocking {
        val backend = FakeBackend()
        signIn()
        // An empty platform is sent as "desktop", and appVersion and build are filled from the
        // running app as "1.0.0" and 1.
        val request = ClientErrorReportRequest(platform = "", screen = "login", message = "boom")
        assertEquals(
            """POST /api/client-errors {"platform":"desktop","screen":"login","message":"boom","appVersion":"1.0.0","build":1}""",
            backend.call(ClientErrorReportResponse.serializer()) { reportClientError(request) },
        )
        OptioSessionStore.clear()
        // With the store cleared, the report still goes out but without a bearer. An explicit
        // platform "ios" and build 9 are kept rather than overwritten.
        backend.call(ClientErrorReportResponse.serializer()) { reportClientError(request.copy(platform = "ios", build = 9)) }
        assertEquals(setOf("Bearer token|null|desktop", "null|null|desktop"), backend.credentials())
        assertTrue(backend.last().endsWith(""""platform":"ios","screen":"login","message":"boom","appVersion":"1.0.0","build":9}"""))
    }

    @Test
    fun `login history, my profile, role presets and logout`() = blocking {
        val backend = FakeBackend()
        // Logout with no stored session succeeds without sending anything.
        assertTrue(backend.api.logout().isSuccess)
        assertTrue(backend.seen.isEmpty(), "no session, nothing to log out")
        signIn()
        assertEquals("GET /api/auth/login-history", backend.call(listSerializer<LoginHistoryDto>()) { loginHistory() })
        assertEquals(
            """POST /api/me/profile {"fullName":"Ann","preferredLanguage":"KK"}""",
            backend.call(UserDto.serializer()) { updateMyProfile(UpdateMyProfileRequest("Ann", preferredLanguage = "KK")) },
        )
        assertEquals(
            "GET /api/auth/role-presets?module=RETAIL_OUTLET",
            backend.call(listSerializer<RolePresetDto>()) { listRolePresets(BusinessModule.RETAIL_OUTLET) },
        )
        // Only a 204 with an empty body makes logout succeed. The 200 sent below with the same
        // path makes it fail.
        backend.status = HttpStatusCode.NoContent
        backend.reply = ""
        assertTrue(backend.api.logout().isSuccess)
        assertEquals("POST /api/auth/logout", backend.last())
        // Among the requests so far, one went without a bearer. Both combinations show up in the
        // set.
        assertEquals(setOf("Bearer token|null|desktop", "null|null|desktop"), backend.credentials())
        backend.status = HttpStatusCode.OK
        assertTrue(backend.api.logout().isFailure, "only 204 ends a session")
    }

    @Test
    fun `saved session check accepts the same active user only`() = blocking {
        // This timeout also bounds the saved-session check, so the 4 000 ms stall below is sure to
        // exceed it.
        val backend = FakeBackend(timeoutMillis = 2_000)
        val user = sampleOf(UserDto.serializer())
        // The reply is the same sample JSON that sampleOf decodes, so the user returned must equal
        // user field for field.
        backend.reply = sample(UserDto.serializer().descriptor).toString()
        // The saved credentials take their organization and user ids from the sample user and
        // carry the token "saved".
        val saved = SavedLoginCredentials(
            BusinessModule.DISTRIBUTION, "+77010000000", "", organizationId = user.organizationId,
            userId = user.id, sessionToken = "saved",
        )
        assertEquals(user, backend.api.validateSavedSession(saved).getOrThrow())
        assertEquals("GET /api/auth/session", backend.last())
        // No signIn happened, so the bearer comes from the saved credentials alone. That makes
        // this the only combination in the set.
        assertEquals("Bearer saved|null|desktop", backend.credentials().single())
        // The backend answers normally, but a different userId is rejected on the client with
        // IllegalStateException.
        assertIs<IllegalStateException>(backend.api.validateSavedSession(saved.copy(userId = "other")).exceptionOrNull())
        backend.status = HttpStatusCode.Unauthorized
        // A 401 marks the saved session as expired rather than as a generic backend error.
        assertIs<SavedSessionExpiredException>(backend.api.validateSavedSession(saved).exceptionOrNull())
        backend.stallMillis = 4_000
        // A stall past the 2 000 ms limit fails with the localized message asserted next instead
        // of hanging.
        val late = backend.api.validateSavedSession(saved).exceptionOrNull()
        assertEquals("Не удалось подтвердить сессию. Проверьте соединение или войдите паролем.", late?.message)
    }
}
