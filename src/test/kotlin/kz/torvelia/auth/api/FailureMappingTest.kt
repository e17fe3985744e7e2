/*
 * Shows how backend failures reach callers as BackendApiException, with message, code and HTTP
 * status in BackendErrorDetails. The details are read from a JSON error body, left null for an
 * HTML gateway page, and mapped the same way when a validating client throws. Login treats a 409
 * as a valid answer when it asks for an organization choice, and as an error otherwise.
 */
package kz.torvelia.auth.api

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kz.torvelia.core.i18n.BackendApiException
import kz.torvelia.core.i18n.BackendErrorDetails
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** How a backend error reaches the caller: as BackendApiException details the screens localize. */
internal class FailureMappingTest : SessionTest() {
    /**
     * Asserts that the failure is a BackendApiException and returns its details, so each check
     * compares the three values at once.
     */
    private fun Result<*>.details() = assertIs<BackendApiException>(exceptionOrNull()).details

    @Test
    fun `readFailure keeps code and status of a JSON error and only the status of an HTML gateway page`() = blocking {
        val backend = FakeBackend()
        signIn()
        backend.status = HttpStatusCode.Forbidden
        backend.reply = """{"error":"Нет доступа к филиалу","code":"BRANCH_FORBIDDEN"}"""
        // A JSON error body keeps its message and code, and the status comes from the response
        // (403).
        assertEquals(BackendErrorDetails("Нет доступа к филиалу", "BRANCH_FORBIDDEN", 403), backend.api.listBranches().details())
        backend.status = HttpStatusCode.BadGateway
        backend.reply = "<html><body>502 Bad Gateway</body></html>"
        backend.replyHeaders = headersOf(HttpHeaders.ContentType, "text/html")
        // An HTML body with a 502 gives only the status; message and code stay null.
        assertEquals(BackendErrorDetails(null, null, 502), backend.api.listBranches().details())
    }

    @Test
    fun `calls that decode their reply directly read a backend error from it`() = blocking {
        val backend = FakeBackend()
        signIn()
        backend.status = HttpStatusCode.Unauthorized
        backend.reply = """{"error":"Сессия истекла","code":"HTTP_401"}"""
        // Each of these calls decodes its reply itself, yet all four report the same details from
        // the 401 body.
        listOf(
            backend.api.loginHistory(), backend.api.reportClientError(sampleOf(ClientErrorReportRequest.serializer())),
            backend.api.listRolePresets(), backend.api.loadDemoData(),
        ).forEach { assertEquals(BackendErrorDetails("Сессия истекла", "HTTP_401", 401), it.details()) }
    }

    @Test
    fun `toAuthFailure maps the errors a validating client throws`() = blocking {
        // With expectSuccess on, the Ktor client throws on any non-2xx status, so these results
        // come from mapping the thrown exception rather than from reading a normal reply.
        val backend = FakeBackend(expectSuccess = true)
        backend.status = HttpStatusCode.Unauthorized
        backend.reply = """{"error":"Неверный телефон или пароль","code":"INVALID_CREDENTIALS"}"""
        assertEquals(
            BackendErrorDetails("Неверный телефон или пароль", "INVALID_CREDENTIALS", 401),
            backend.api.login(LoginRequest("+77010000000", "bad")).details(),
        )
        backend.status = HttpStatusCode.InternalServerError
        backend.reply = """{"error":"database unavailable"}"""
        // A body with no code field gives a null code next to the message and status 500.
        assertEquals(BackendErrorDetails("database unavailable", null, 500), backend.api.health().details())
    }

    @Test
    fun `login accepts a 409 that asks for an organization and fails any other conflict`() = blocking {
        val backend = FakeBackend()
        val option = sampleOf(LoginOrganizationOptionDto.serializer())
        backend.status = HttpStatusCode.Conflict
        // The 409 body asks for an organization choice and lists one sample organization.
        backend.reply = """{"requiresOrganizationSelection":true,"organizations":[${sample(LoginOrganizationOptionDto.serializer().descriptor)}]}"""
        val response = backend.api.login(LoginRequest("+77010000000", "pw")).getOrThrow()
        // This 409 decodes as an ordinary LoginResponse holding just the choice and the option
        // list.
        assertEquals(LoginResponse(organizations = listOf(option), requiresOrganizationSelection = true), response)
        assertEquals("""POST /api/auth/login {"phone":"+77010000000","password":"pw"}""", backend.last())
        // The login request carries the X-Optio-Temporary-Password header with value "1".
        assertEquals("1", backend.seen.last().headers["X-Optio-Temporary-Password"])
        // The same 409 status with an ordinary error body fails with that body's message and code.
        backend.reply = """{"error":"Сессия уже открыта","code":"SESSION_CONFLICT"}"""
        assertEquals(
            BackendErrorDetails("Сессия уже открыта", "SESSION_CONFLICT", 409),
            backend.api.login(LoginRequest("+77010000000", "pw")).details(),
        )
    }
}
