/*
 * One test a login job: LoginScreen on a mock backend, driven as a user would, checking
 * what is shown or what reaches onLoginSuccess.
 */
package kz.torvelia.auth.login

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kz.torvelia.auth.api.LoginOrganizationOptionDto
import kz.torvelia.auth.api.LoginResponse
import kz.torvelia.auth.api.PasswordChangeRequiredDto
import kz.torvelia.auth.api.TwoFactorChallengeDto
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.core.i18n.OptioLanguage
import kz.torvelia.core.i18n.OptioStrings
import kz.torvelia.core.utils.model.data.UserProfile

/**
 * Each test sets LoginScreen with its own view model and route table. Successful sign-ins are
 * collected through onLoginSuccess.
 */
@OptIn(ExperimentalTestApi::class)
class LoginScreenTest {
    /**
     * Collects every profile passed to onLoginSuccess; awaitProfiles polls its size.
     */
    private val profiles = mutableListOf<UserProfile>()

    private fun ComposeUiTest.show(viewModel: LoginViewModel) =
        setContent { LoginScreen(onBack = {}, onLoginSuccess = { profiles += it }, viewModel = viewModel) }

    /**
     * The phone is typed without country code. The login body then carries +77011234567, showing
     * the screen adds the prefix.
     */
    private fun ComposeUiTest.signIn(password: String = "secret123") {
        field("Телефон *").performTextReplacement("7011234567")
        field("Пароль *").performTextReplacement(password)
        button("Вход").performClick()
    }

    /**
     * Defaults to one profile; a test expecting a second sign-in passes 2.
     */
    private fun ComposeUiTest.awaitProfiles(count: Int = 1) = waitUntil(timeoutMillis = 5_000) { profiles.size >= count }

    @Test
    fun `phone and password sign in`() = runComposeUiTest {
        // The route ignores path and body and always returns a full session.
        val backend = FakeBackend { _, _ -> loginReply(LoginResponse(session = testSession())) }
        show(testLoginViewModel(backend))
        signIn()
        awaitProfiles()
        assertEquals("Nur LLP", profiles.single().businessName)
        val (path, body) = backend.calls.single()
        assertEquals("/api/auth/login", path)
        // The typed 7011234567 arrives normalized to +77011234567 alongside the password.
        assertTrue("\"phone\":\"+77011234567\"" in body && "\"password\":\"secret123\"" in body, body)
    }

    @Test
    fun `organization choice signs in to the chosen one`() = runComposeUiTest {
        val options = listOf("o1" to "Nur LLP", "o2" to "Bereke").map { (id, name) ->
            LoginOrganizationOptionDto(id, name, BusinessModule.DISTRIBUTION, BusinessType.TOO, "u1", "OWNER")
        }
        // Answers 409 with the organization list until a request names o2, then returns a session
        // for Bereke.
        val backend = FakeBackend { _, body ->
            if ("\"organizationId\":\"o2\"" in body) loginReply(LoginResponse(session = testSession().copy(organization = testOrganization("o2", "Bereke"))))
            else loginReply(LoginResponse(organizations = options, requiresOrganizationSelection = true), HttpStatusCode.Conflict)
        }
        show(testLoginViewModel(backend))
        signIn()
        // Waits until the chooser shows the option before clicking it.
        waitForText("Bereke")
        button("Bereke").performClick()
        awaitProfiles()
        assertEquals("o2", profiles.single().organizationId)
    }

    @Test
    fun `two-factor code completes the sign in`() = runComposeUiTest {
        // An expiry a minute ahead keeps the challenge valid while the test runs.
        val challenge = TwoFactorChallengeDto("c1", "o1", "u1", expiresAt = System.currentTimeMillis() + 60_000L)
        // Only the verify endpoint returns a session; the first login answers with the challenge.
        val backend = FakeBackend { path, _ ->
            if (path == "/api/auth/2fa/verify") loginReply(LoginResponse(session = testSession()))
            else loginReply(LoginResponse(twoFactorChallenge = challenge))
        }
        show(testLoginViewModel(backend))
        signIn()
        waitForText("6-значный код аутентификатора")
        field("6-значный код аутентификатора").performTextReplacement("123456")
        button("ПРОВЕРИТЬ").performClick()
        awaitProfiles()
        // The last request is the verify call, carrying the challenge id and the typed code.
        assertTrue("\"challengeId\":\"c1\"" in backend.calls.last().second && "\"code\":\"123456\"" in backend.calls.last().second)
    }

    @Test
    fun `remembered login is unlocked with its local PIN`() = runComposeUiTest {
        // The session check returns the user, and any other path returns a full session.
        val backend = FakeBackend { path, _ ->
            if (path == "/api/auth/session") ok(testJson.encodeToString(kz.torvelia.auth.api.UserDto.serializer(), testUser()))
            else loginReply(LoginResponse(session = testSession()))
        }
        // A shared store lets the second sign-in find the account and PIN saved by the first.
        val store = MemoryCredentials()
        show(testLoginViewModel(backend, store))
        // A new PIN entered before the password login is stored with the account.
        field("Новый PIN-код (4–6 цифр, необязательно)").performTextReplacement("1234")
        signIn()
        awaitProfiles()
        // The saved account holds no password but keeps the session token t1.
        assertEquals("", store.accounts.single().password)
        assertEquals("t1", store.accounts.single().sessionToken)
        // The saved-account button joins the organization name and the formatted phone.
        button("Nur LLP · +7 701 123 45 67").performClick()
        waitForText("PIN-код")
        field("PIN-код").performTextReplacement("1234")
        button("Вход").performClick()
        awaitProfiles(2)
        // The PIN sign-in checked the saved session through /api/auth/session without a second
        // login.
        assertEquals(listOf("/api/auth/login", "/api/auth/session"), backend.paths())
    }

    @Test
    fun `password recovery sends the code and sets the new password`() = runComposeUiTest {
        // The recovery request answers accepted, and any other path answers completed with the
        // message the screen must show.
        val backend = FakeBackend { path, _ ->
            if (path == "/api/auth/recovery/request") ok("""{"accepted":true,"message":"Code sent"}""")
            else ok("""{"completed":true,"revokedSessionCount":1,"message":"Password changed"}""")
        }
        show(testLoginViewModel(backend))
        field("Телефон *").performTextReplacement("7011234567")
        button("Забыли пароль?").performClick()
        button("Отправить код").performClick()
        waitForText("Code sent")
        field("Код восстановления").performTextReplacement("RC-1")
        field("Новый пароль").performTextReplacement("newpass123")
        field("Повторите пароль").performTextReplacement("newpass123")
        button("Сохранить пароль").performClick()
        waitForText("Password changed")
        // The first request carries the normalized phone; the last carries the recovery code and
        // the new password.
        assertTrue("\"phone\":\"+77011234567\"" in backend.calls.first().second)
        assertTrue("\"token\":\"RC-1\"" in backend.calls.last().second && "\"newPassword\":\"newpass123\"" in backend.calls.last().second)
    }

    @Test
    fun `temporary password is changed and the new one signs in`() = runComposeUiTest {
        // A login with temp1234 answers passwordChangeRequired; any other login gets a session.
        val backend = FakeBackend { path, body ->
            when {
                path == "/api/auth/password/temporary/complete" -> ok("""{"changed":true}""")
                "\"password\":\"temp1234\"" in body -> loginReply(LoginResponse(passwordChangeRequired = PasswordChangeRequiredDto("o1", "u1")))
                else -> loginReply(LoginResponse(session = testSession()))
            }
        }
        show(testLoginViewModel(backend))
        signIn(password = "temp1234")
        waitForText("Задайте новый пароль")
        field("Новый пароль").performTextReplacement("newpass123")
        field("Повторите пароль").performTextReplacement("newpass123")
        button("Сохранить пароль").performClick()
        awaitProfiles()
        // Order: the temporary login, the password completion, then a fresh login with the new
        // password.
        assertEquals(listOf("/api/auth/login", "/api/auth/password/temporary/complete", "/api/auth/login"), backend.paths())
        assertTrue("\"password\":\"newpass123\"" in backend.calls.last().second)
    }

    @Test
    fun `language switch relabels the screen and localizes the error`() = runComposeUiTest {
        // Every request gets 401 with code INVALID_CREDENTIALS and an unrelated error text.
        val backend = FakeBackend { _, _ -> Reply(HttpStatusCode.Unauthorized, """{"error":"bad","code":"INVALID_CREDENTIALS"}""") }
        try {
            show(testLoginViewModel(backend))
            // Opens the language picker from RU and chooses EN.
            button("RU").performClick()
            button("EN").performClick()
            waitForText("Sign in")
            field("Phone *").performTextReplacement("7011234567")
            field("Password *").performTextReplacement("secret123")
            button("Sign in").performClick()
            // The shown text comes from the error code in the chosen language, not from the
            // backend's error field.
            waitForText("Wrong phone or password.")
        } finally {
            // The language setting outlives this test, so it is reset to Russian, which the other
            // tests' labels rely on.
            OptioStrings.setLanguage(OptioLanguage.Ru)
        }
    }
}
