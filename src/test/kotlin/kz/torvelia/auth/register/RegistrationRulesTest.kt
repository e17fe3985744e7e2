/*
 * The rules the registration jobs rest on: the order of the form checks and the 60-second gate on
 * resending the email code.
 */
package kz.torvelia.auth.register

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kz.torvelia.auth.login.FakeBackend
import kz.torvelia.auth.register.uistate.RegisterUiState
import kz.torvelia.auth.register.viewmodel.EmailRegistrationStage
import kz.torvelia.auth.register.viewmodel.EmailRegistrationViewModel
import kz.torvelia.auth.register.viewmodel.registrationValidationError

class RegistrationRulesTest {
    @Test
    fun `form checks report the first failure in order`() {
        // Each step changes one field of the state left by the previous step and names the one
        // error expected next. For example, "12345678901" has 11 digits and fails the BIN check,
        // and "abcdefgh" has 8 characters but no digit. The last step leaves no error.
        val steps = listOf<Pair<(RegisterUiState) -> RegisterUiState, String?>>(
            { s: RegisterUiState -> s.copy(binOrIin = "12345678901") } to "БИН/ИИН должен содержать 12 цифр",
            { s: RegisterUiState -> s.copy(binOrIin = "123456789012") } to "Введите название организации",
            { s: RegisterUiState -> s.copy(organizationName = "Nur") } to "Введите ФИО владельца",
            { s: RegisterUiState -> s.copy(ownerFullName = "Aidar") } to "Введите 10 цифр номера телефона",
            { s: RegisterUiState -> s.copy(phone = "7011234567") } to "Пароль должен содержать минимум 8 символов",
            { s: RegisterUiState -> s.copy(password = "abcdefgh") } to "Пароль должен содержать хотя бы одну цифру",
            { s: RegisterUiState -> s.copy(password = "abcdefg1") } to "Введите email директора для подтверждения регистрации",
            { s: RegisterUiState -> s.copy(email = "boss@nur") } to "Введите корректный email",
            { s: RegisterUiState -> s.copy(email = "boss@nur.kz") } to null,
        )
        // The state builds up across steps, so every check before the current one already passes.
        var state = RegisterUiState()
        steps.forEach { (change, expected) ->
            state = change(state)
            assertEquals(expected, registrationValidationError(state))
        }
    }

    @Test
    fun `the email code can be resent only 60 seconds after delivery`() = runBlocking {
        // A clock under the test's control; the model reads it through nowMillis.
        var now = 1_000_000L
        val backend = FakeBackend { _, _ -> pendingReply() }
        // readDraft always returns testDraft, so the model starts at the EMAIL stage; its
        // saveDraft and clearDraft do nothing.
        val model = EmailRegistrationViewModel(
            api = backend.api, readDraft = { testDraft }, saveDraft = {}, clearDraft = {},
            nowMillis = { now }, saveSession = {},
        )
        // The model is idle once it is at the EMAIL stage and not busy; every retry is awaited
        // this way before the next step.
        suspend fun idle() = withTimeout(5_000) { model.state.first { it.stage == EmailRegistrationStage.EMAIL && !it.busy } }
        idle()
        model.retryDelivery("secret123")
        // The first delivery at 1_000_000 sets the resend gate to 1_000_000 + 60_000 = 1_060_000.
        assertEquals(1_060_000L, withTimeout(5_000) { model.state.first { it.resendAvailableAtMillis != null } }.resendAvailableAtMillis)
        idle()
        // At 1_059_999 the clock is one millisecond short of the gate, so this retry sends no
        // request.
        now += 59_999L
        model.retryDelivery("secret123")
        idle()
        assertEquals(1, backend.calls.size)
        // At exactly 1_060_000 the retry is allowed: a second request goes out, and the gate moves
        // to 1_120_000.
        now += 1L
        model.retryDelivery("secret123")
        withTimeout(5_000) { model.state.first { it.resendAvailableAtMillis == 1_120_000L && !it.busy } }
        assertEquals(2, backend.calls.size)
    }
}
