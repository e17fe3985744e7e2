/*
 * One test a registration job: RegisterScreen on a mock backend, with the draft kept in
 * memory, checking what is shown or what reaches onLoginSuccess and onBack.
 */
package kz.torvelia.auth.register

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType
import kz.torvelia.auth.api.CredentialStorageException
import kz.torvelia.auth.api.LoginResponse
import kz.torvelia.auth.api.RegistrationDraft
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.auth.api.TwoFactorChallengeDto
import kz.torvelia.auth.login.FakeBackend
import kz.torvelia.auth.login.Reply
import kz.torvelia.auth.login.button
import kz.torvelia.auth.login.field
import kz.torvelia.auth.login.loginReply
import kz.torvelia.auth.login.ok
import kz.torvelia.auth.login.testJson
import kz.torvelia.auth.login.testSession
import kz.torvelia.auth.login.waitForText
import kz.torvelia.auth.register.viewmodel.EmailRegistrationViewModel
import kz.torvelia.auth.register.viewmodel.RegisterViewModel
import kz.torvelia.core.utils.model.data.UserProfile

internal val testDraft = RegistrationDraft(
    "http://127.0.0.1", "resume-1", BusinessModule.DISTRIBUTION, BusinessType.TOO, "123456789012",
    "Nur LLP", "Aidar Nurlanov", "+77011234567", "boss@nur.kz",
)

/**
 * A 202 Accepted reply whose status EMAIL_CONFIRMATION_REQUIRED means a code was sent and the
 * email step should open; the /begin request gets it, and so does every request in the tests whose
 * backend answers only this.
 */
internal fun pendingReply() = Reply(HttpStatusCode.Accepted, """{"status":"EMAIL_CONFIRMATION_REQUIRED","expiresAt":4102444800000}""")

@OptIn(ExperimentalTestApi::class)
class RegisterScreenTest {
    // In-memory draft store keyed by backend URL; show's readDraft, saveDraft and clearDraft read
    // and change it, so tests can seed it beforehand and inspect it afterwards.
    private val drafts = mutableMapOf<String, RegistrationDraft>()
    // Collects each credential passed to saveSession; a test that remembers the login expects
    // exactly one entry.
    private val remembered = mutableListOf<SavedLoginCredentials>()
    // Collects each profile passed to onLoginSuccess, so tests wait until it fills up to know that
    // sign-in finished.
    private val profiles = mutableListOf<UserProfile>()
    // Counts onBack calls; the direct-registration test expects one after "Назад ко входу".
    private var backCount = 0

    // Both view models share one backend api and the in-memory maps. viewModel can be passed in so
    // a test can call register() itself. saveDraft can be replaced so a test can make saving fail.
    private fun ComposeUiTest.show(
        backend: FakeBackend,
        viewModel: RegisterViewModel = RegisterViewModel(backend.api),
        saveDraft: (RegistrationDraft) -> Unit = { drafts[it.backendUrl] = it },
    ) {
        // newToken always gives "resume-1", so a test can check the saved draft's resumeToken
        // exactly.
        val emailModel = EmailRegistrationViewModel(
            api = backend.api,
            readDraft = { drafts[it] },
            saveDraft = saveDraft,
            clearDraft = { drafts.remove(it) },
            newToken = { "resume-1" },
            saveSession = { remembered += it },
        )
        setContent {
            RegisterScreen(onBack = { backCount++ }, onLoginSuccess = { profiles += it }, viewModel = viewModel, emailModel = emailModel)
        }
    }

    // Waits for the register button's text first so the form is composed before typing. The values
    // pass every check in registrationValidationError: a 12-digit BIN, a 10-digit phone without
    // prefix, a password of 8+ characters with a digit, and an email with a domain.
    private fun ComposeUiTest.fillForm() {
        waitForText("ЗАРЕГИСТРИРОВАТЬ")
        field("БИН / ИИН").performTextReplacement("123456789012")
        field("Название организации *").performTextReplacement("Nur LLP")
        field("ФИО владельца *").performTextReplacement("Aidar Nurlanov")
        field("Телефон *").performTextReplacement("7011234567")
        field("Пароль *").performTextReplacement("secret123")
        field("Email директора *").performTextReplacement("boss@nur.kz")
    }

    @Test
    fun `email registration confirms the code, signs in and remembers`() = runComposeUiTest {
        // /begin answers that the email code was sent; every other path, including the code
        // confirmation, answers with a session.
        val backend = FakeBackend { path, _ ->
            if (path.endsWith("/begin")) pendingReply() else loginReply(LoginResponse(session = testSession()))
        }
        show(backend)
        fillForm()
        button("ЗАРЕГИСТРИРОВАТЬ").performScrollTo().performClick()
        // The email step's fields open once the code has been sent.
        waitUntil(timeoutMillis = 5_000) {
            onAllNodes(hasText("Код из письма") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // The draft is stored before the code is confirmed, under the backend URL and with the
        // fixed token.
        assertEquals("resume-1", drafts.getValue("http://127.0.0.1").resumeToken)
        field("Пароль регистрации").performTextReplacement("secret123")
        field("Код из письма").performTextReplacement("12345678")
        // onNode needs exactly one toggleable node on this step; it is switched on before
        // confirming, and the test then expects one remembered credential.
        onNode(isToggleable()).performScrollTo().performClick()
        button("Подтвердить email").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { profiles.isNotEmpty() }
        // The name typed in fillForm has to come back in the profile handed to onLoginSuccess.
        assertEquals("Nur LLP", profiles.single().businessName)
        assertEquals("t1", remembered.single().sessionToken)
        // A successful confirmation clears the draft through clearDraft.
        assertTrue(drafts.isEmpty())
        // The last request body carries the typed code as a JSON field, so the confirmation sends
        // what the user entered.
        assertTrue("\"code\":\"12345678\"" in backend.calls.last().second)
    }

    @Test
    fun `a confirmation that asks for an authenticator finishes at the TOTP step`() = runComposeUiTest {
        drafts[testDraft.backendUrl] = testDraft
        val challenge = TwoFactorChallengeDto("c1", "o1", "u1", expiresAt = 4102444800000, setupSecret = "SETUPKEY")
        // Only /confirm answers with the 2FA challenge; the later /api/auth/2fa/verify call gets a
        // session and finishes sign-in.
        val backend = FakeBackend { path, _ ->
            loginReply(if (path.endsWith("/confirm")) LoginResponse(twoFactorChallenge = challenge) else LoginResponse(session = testSession()))
        }
        show(backend)
        waitForText("Email директора: boss@nur.kz")
        field("Пароль регистрации").performTextReplacement("secret123")
        field("Код из письма").performTextReplacement("12345678")
        button("Подтвердить email").performScrollTo().performClick()
        waitForText("SETUPKEY")
        onAllNodes(isToggleable())[0].performClick()
        field("6-значный код аутентификатора").performTextReplacement("123456")
        button("Завершить регистрацию").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { profiles.isNotEmpty() }
        // The last request is the TOTP check, not another confirmation.
        assertEquals("/api/auth/2fa/verify", backend.paths().last())
        // The draft is still cleared when registration ends at the TOTP step rather than at email
        // confirmation.
        assertTrue(drafts.isEmpty())
    }

    @Test
    fun `the form's error dialog closes when the draft cannot be saved`() = runComposeUiTest {
        val backend = FakeBackend { _, _ -> pendingReply() }
        // Every draft save throws, so submitting the form must show the exception's message in a
        // dialog.
        show(backend, saveDraft = { throw CredentialStorageException() })
        fillForm()
        // The cycle runs twice so that closing the dialog once still lets the same error open and
        // close again.
        repeat(2) {
            field("Пароль *").performTextReplacement("secret123")
            button("ЗАРЕГИСТРИРОВАТЬ").performScrollTo().performClick()
            waitForText(CredentialStorageException().message!!)
            button("OK").performClick()
            waitForIdle()
            onNodeWithText(CredentialStorageException().message!!).assertDoesNotExist()
        }
        // Nothing reaches the backend, because the draft is saved before the registration request
        // is sent and that save fails.
        assertTrue(backend.calls.isEmpty())
    }

    @Test
    fun `a saved draft resumes at the email step`() = runComposeUiTest {
        drafts[testDraft.backendUrl] = testDraft
        show(FakeBackend { _, _ -> pendingReply() })
        // A seeded draft reopens at the email step, showing the director's email and the
        // organization name from the draft.
        waitForText("Email директора: boss@nur.kz")
        waitForText("Nur LLP")
    }

    @Test
    fun `direct registration shows the success dialog that leads back`() = runComposeUiTest {
        // Every request gets 200 with a session body, which registration treats as done without an
        // email step.
        val backend = FakeBackend { _, _ -> ok(testJson.encodeToString(SessionDto.serializer(), testSession())) }
        val viewModel = RegisterViewModel(backend.api)
        show(backend, viewModel)
        fillForm()
        // register() is called on the view model directly rather than through the button.
        viewModel.register()
        waitForText("Назад ко входу")
        button("Назад ко входу").performClick()
        waitForIdle()
        assertEquals(1, backCount)
        // Only the direct registration endpoint is called, with no /begin or confirmation request.
        assertEquals(listOf("/api/auth/register"), backend.paths())
    }
}
