/*
 * The rules the login jobs rest on: PIN lockout and saved-session expiry in the login flow, when a
 * saved PIN is used, and how a session becomes the profile handed on.
 */
package kz.torvelia.auth.login

import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kz.torvelia.auth.api.LocalPinCredentials
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.register.viewmodel.registrationCredentials
import kz.torvelia.core.utils.model.data.Role

/**
 * Drives LoginViewModel over a MemoryCredentials store and a FakeBackend, so PIN and session rules
 * run without a vault or network.
 */
class LoginRulesTest {
    /**
     * Builds the saved account from the shared test session, so its phone and organization match
     * the PIN saved below.
     */
    private fun savedAccount(): SavedLoginCredentials = testSession().registrationCredentials()

    private fun storeWithPin() = MemoryCredentials().apply {
        save(savedAccount())
        savePin(LocalPinCredentials(TEST_PHONE, "o1", "1234"))
    }

    // Runs one action and waits until the view model is idle again.
    private fun LoginViewModel.settle(action: LoginViewModel.() -> Unit): LoginUiState = runBlocking {
        action()
        // withTimeout fails the test after five seconds instead of hanging if the view model never
        // turns idle.
        withTimeout(5_000) { state.first { !it.isLoading } }
    }

    private fun LoginViewModel.select(account: SavedLoginCredentials) = runBlocking {
        selectSavedAccount(account)
        // Waits until the view model has found the account's PIN, so the returned state already
        // has selectedSavedAccount set.
        withTimeout(5_000) { state.first { it.selectedSavedAccountHasPin } }
    }

    @Test
    fun `five wrong PINs lock the saved login, even against the right PIN`() {
        // The backend would answer anything with 200, yet the test asserts that no request is made
        // at all.
        val backend = FakeBackend { _, _ -> ok("{}") }
        val viewModel = testLoginViewModel(backend, storeWithPin())
        val account = viewModel.select(savedAccount()).selectedSavedAccount!!
        // Four wrong PINs each give the invalid-PIN message. dismissError clears it so the next
        // settle reads a fresh error.
        repeat(4) {
            assertEquals("❌ Неверный PIN-код", viewModel.settle { loginWithPin(account, "0000") {} }.errorMessage)
            viewModel.dismissError()
        }
        val locked = "PIN-код заблокирован на 5 минут. Войдите по паролю."
        // The fifth wrong PIN yields the lock message directly, as checkLocalPin answers LOCKED on
        // the fifth failure.
        assertEquals(locked, viewModel.settle { loginWithPin(account, "0000") {} }.errorMessage)
        viewModel.dismissError()
        // While the lock lasts the correct PIN is refused too, and nothing reached the backend.
        assertEquals(locked, viewModel.settle { loginWithPin(account, "1234") {} }.errorMessage)
        assertTrue(backend.calls.isEmpty())
    }

    @Test
    fun `a saved session the backend rejects is invalidated with its PIN`() {
        // Every request gets 401, so the server-side session check rejects the saved session.
        val backend = FakeBackend { _, _ -> Reply(HttpStatusCode.Unauthorized, "{}") }
        val store = storeWithPin()
        val viewModel = testLoginViewModel(backend, store)
        val account = viewModel.select(savedAccount()).selectedSavedAccount!!
        var signedIn = false
        // The success callback would set signedIn, but it must not run.
        val state = viewModel.settle { loginWithPin(account, "1234") { signedIn = true } }
        assertEquals("Сессия истекла. Введите пароль и задайте PIN заново.", state.errorMessage)
        assertFalse(signedIn)
        // The stored account's token is blanked, every PIN is removed, and only the session
        // endpoint was called.
        assertEquals("", store.accounts.single().sessionToken)
        assertTrue(store.pins.isEmpty())
        assertEquals(listOf("/api/auth/session"), backend.paths())
    }

    @Test
    fun `saved PIN is used only for a selected account with a PIN and a blank password`() {
        // A password of only spaces counts as blank.
        val ready = LoginUiState(selectedSavedAccount = savedAccount(), selectedSavedAccountHasPin = true, password = "   ")
        assertTrue(shouldLoginWithSavedPin(ready))
        // Each single change (a typed password, no PIN, or no selected account) turns the
        // saved-PIN path off.
        assertFalse(shouldLoginWithSavedPin(ready.copy(password = "a")))
        assertFalse(shouldLoginWithSavedPin(ready.copy(selectedSavedAccountHasPin = false)))
        assertFalse(shouldLoginWithSavedPin(ready.copy(selectedSavedAccount = null)))
    }

    @Test
    fun `session becomes the profile with the no-branch fallback`() {
        // The test session has no branch, so both branch names take the fallback text.
        val profile = testSession().toLoginUserProfile()
        // These match the organization's binOrIin and the user's fullName from the test fixtures.
        assertEquals("123456789012", profile.iin)
        assertEquals("Aidar Nurlanov", profile.directorName)
        assertEquals(Role.Owner, profile.role)
        assertEquals("Distributor", profile.businessType)
        // companyRole equals the test user's position.
        assertEquals("Director", profile.companyRole)
        assertEquals("Без филиала", profile.firstBranchName)
        assertEquals("Без филиала", profile.activeBranchName)
        assertEquals(TEST_PHONE, profile.leaderPhone)
        assertTrue(profile.trialAccess)
    }
}
