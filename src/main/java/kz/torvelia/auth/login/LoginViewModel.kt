/*
 * Gathers the login view model's helpers: a localized expired-session message, error clearing,
 * detection of an expired two-factor challenge, and building the login request from screen state.
 */
package kz.torvelia.auth.login

import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kz.torvelia.auth.ClientDeviceIdentity
import kz.torvelia.auth.api.CompleteTemporaryPasswordRequest
import kz.torvelia.auth.api.CredentialStorageException
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.LocalPinCredentials
import kz.torvelia.auth.api.LoginOrganizationOptionDto
import kz.torvelia.auth.api.LoginRequest
import kz.torvelia.auth.api.LoginResponse
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.OptioSessionStore
import kz.torvelia.auth.api.OrganizationDto
import kz.torvelia.auth.api.PinCheck
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedSessionExpiredException
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.auth.api.UserDto
import kz.torvelia.auth.api.VerifyTwoFactorRequest
import kz.torvelia.auth.api.withRefreshedUser
import kz.torvelia.auth.api.withoutRestorableSession
import kz.torvelia.auth.clientDeviceIdentity
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.auth.i18n.authUiText
import kz.torvelia.auth.register.viewmodel.registrationCredentials
import kz.torvelia.auth.utils.isCompleteKazakhstanPhone
import kz.torvelia.auth.utils.normalizeKazakhstanPhoneInput
import kz.torvelia.auth.utils.toKazakhstanApiPhone
import kz.torvelia.core.BaseViewModel
import kz.torvelia.core.getPlatformTimeMillis
import kz.torvelia.core.i18n.BackendApiException
import kz.torvelia.core.i18n.BackendErrorDetails
import kz.torvelia.core.i18n.OptioStrings
import kz.torvelia.core.i18n.localizeBackendError

/**
 * Five minutes: 5 × 60,000 ms = 300,000 ms.
 */
private const val DEVICE_TIME_MAX_DRIFT_MILLIS = 5 * 60_000L

/**
 * Text that expireSavedSession puts into errorMessage: the four language variants go to
 * authUiText, and the user is told to sign in with the password and set a new PIN.
 */
private fun expiredSessionMessage(): String = authUiText(
    ru = "Сессия истекла. Введите пароль и задайте PIN заново.",
    kk = "Сессия аяқталды. Құпиясөзді енгізіп, PIN кодын қайта орнатыңыз.",
    en = "The session expired. Enter the password and set the PIN again.",
    tr = "Oturum sona erdi. Şifreyi girip PIN'i yeniden ayarlayın.",
)

/**
 * Clears errorMessage and nothing else, so loginNotice, recovery messages, entered fields and the
 * current flow step all survive a dismissal; dismissError and dismissTemporaryPasswordError both
 * use it.
 */
internal fun LoginUiState.afterErrorDismissed(): LoginUiState =
    copy(errorMessage = null)

/**
 * Matches the structured error code only when the throwable is a BackendApiException. For any
 * throwable it also matches either of two message phrases, ignoring case. A null message counts as
 * empty and so never matches.
 */
private fun Throwable.isExpiredTwoFactorChallenge(): Boolean {
    // Called only from verifyTwoFactor's error handler, so an expiry reported by the server ends
    // in the same expireTwoFactorChallenge reset as one detected locally.
    val apiError = this as? BackendApiException
    return apiError?.details?.code == "TWO_FACTOR_CHALLENGE_EXPIRED" ||
        message.orEmpty().contains("Two-factor challenge not found or expired", ignoreCase = true) ||
        message.orEmpty().contains("Two-factor challenge expired", ignoreCase = true)
}

/**
 * Normalizes the phone for the API. It puts the device's platform into platform and its installation
 * id into deviceId, fixes the session lifetime at 150 days, and sends an empty branch id when no
 * branch is selected.
 */
internal fun LoginUiState.toLoginRequest(
    device: ClientDeviceIdentity,
    deviceTimeMillis: Long,
): LoginRequest = LoginRequest(
    phone = toKazakhstanApiPhone(phone),
    password = password,
    organizationId = selectedOrganizationId,
    expiresInDays = 150,
    platform = device.platform,
    deviceId = device.installationId,
    deviceLabel = device.label,
    activeBranchId = selectedBranchId.orEmpty(),
    deviceTimeMillis = deviceTimeMillis,
)

/**
 * Drives the login screen through one state flow. Password login may stop for a forced password
 * change, a two-factor challenge or an organization or branch choice; each step comes back through
 * the same response handling, and a session ends in onSuccess. A remembered login keeps the
 * session (never the password) and an optional local PIN, and PIN unlock checks that saved session
 * with the backend before it is used.
 */
class LoginViewModel internal constructor(
    private val api: OptioAuthApi = OptioAuthApi(),
    private val credentials: LoginCredentialAccess = SecureLoginCredentialAccess,
    private val deviceIdentity: () -> ClientDeviceIdentity = ::clientDeviceIdentity,
    private val nowMillis: () -> Long = ::getPlatformTimeMillis,
) : BaseViewModel() {
    // Every handler writes through update, so writes from the UI and from coroutines are applied
    // to the latest value.
    private val mutableState = MutableStateFlow(LoginUiState())
    val state: StateFlow<LoginUiState> = mutableState.asStateFlow()
    // One instance serves all PIN unlocks of this view model, and each backend check of a saved
    // session in unlockSavedSession goes through it.
    private val savedSessionValidation = LatestSavedSessionValidation()
    // The callback of the login that is waiting for a temporary password change.
    private var pendingSuccess: ((SessionDto) -> Unit)? = null

    init {
        // Fills savedAccounts from storage on the IO dispatcher; completeLogin, unlockSavedSession
        // and expireSavedSession reload the list again later.
        launchSafe { reloadSavedAccounts() }
    }

    fun onPhoneChanged(value: String) {
        // The display form is kept in state; the comparison below uses the API form of the same
        // input.
        val phone = normalizeKazakhstanPhoneInput(value)
        mutableState.update {
            // Another phone leaves the saved account and any organization choice behind.
            if (it.selectedSavedAccount != null && toKazakhstanApiPhone(phone) == it.selectedSavedAccount.phone) {
                it.copy(phone = phone)
            } else {
                // The pin is cleared as well, because it belonged to the saved account that is
                // being dropped.
                it.copy(
                    phone = phone, selectedSavedAccount = null, selectedSavedAccountHasPin = false, pin = "",
                    organizationOptions = emptyList(), selectedOrganizationId = null, selectedBranchId = null,
                    branchSelectionRequired = false,
                )
            }
        }
    }

    // Stored as typed; login rejects only a blank value, and no trimming happens here.
    fun onPasswordChanged(value: String) = mutableState.update { it.copy(password = value) }

    // The code of a two-factor challenge and the PIN of a saved account share this field;
    // otherwise it is the new local PIN that a remembered login will keep.
    fun onPinChanged(value: String) {
        // Keeps at most six digits, e.g. "12a3-4567" gives 1234567 after filtering and "123456"
        // after take(6).
        val digits = value.filter(Char::isDigit).take(6)
        mutableState.update {
            // The target field is chosen from the state at the moment of the update, so the same
            // keystrokes go to pin or to pendingLocalPin depending on the current step.
            if (it.twoFactorChallenge != null || it.selectedSavedAccountHasPin) it.copy(pin = digits)
            else it.copy(pendingLocalPin = digits)
        }
    }

    fun onRememberLoginChanged(value: Boolean) = mutableState.update {
        // Turning remembering off discards the pending PIN, so completeLogin can never save a PIN
        // without a remembered login; turning it on keeps what was typed.
        it.copy(rememberLogin = value, pendingLocalPin = if (value) it.pendingLocalPin else "")
    }

    fun clearSavedCredentials() {
        // The screen is cleared at once, while the stored records are removed later on the IO
        // dispatcher.
        mutableState.update { it.copy(savedAccounts = emptyList(), selectedSavedAccount = null, selectedSavedAccountHasPin = false, pin = "") }
        launchSafe { storage { credentials.clear() } }
    }

    fun selectSavedAccount(account: SavedLoginCredentials) {
        mutableState.update {
            // The password is cleared, and blank organization or branch ids become null; hasPin
            // starts false until storage answers.
            it.copy(
                module = account.module, autoDetectModule = account.autoDetectModule,
                phone = normalizeKazakhstanPhoneInput(account.phone), password = "", pin = "",
                selectedSavedAccount = account, selectedSavedAccountHasPin = false,
                selectedOrganizationId = account.organizationId.ifBlank { null },
                selectedBranchId = account.branchId.ifBlank { null },
                organizationOptions = emptyList(), branchSelectionRequired = false, twoFactorChallenge = null,
            )
        }
        launchSafe {
            val hasPin = storage { credentials.requiresPin(account.phone, account.organizationId) }
            // The answer is applied only if the same account is still selected, so a slow reply
            // for an earlier choice cannot mark a different account as having a PIN.
            mutableState.update { if (it.selectedSavedAccount == account) it.copy(selectedSavedAccountHasPin = hasPin) else it }
        }
    }

    fun login(onSuccess: (SessionDto) -> Unit) {
        val current = mutableState.value
        // A second tap during a request does nothing, because busy sets isLoading before it
        // launches.
        if (current.isLoading) return
        val problem = when {
            !isCompleteKazakhstanPhone(current.phone) -> AuthStrings.t(AuthStringKey.EnterPhoneDigits)
            current.password.isBlank() -> enterPasswordMessage()
            // An empty pending PIN means no PIN. One to three digits fail, e.g. "123";
            // onPinChanged caps input at six, so "1234" to "123456" pass.
            current.rememberLogin && current.pendingLocalPin.isNotEmpty() && current.pendingLocalPin.length < 4 -> pinLengthMessage()
            else -> null
        }
        if (problem != null) return fail(problem)
        // Kept so that completeTemporaryPassword can finish this same login after a forced
        // password change.
        pendingSuccess = onSuccess
        busy {
            // The request is built from the snapshot taken when login was called, not from state
            // changed while it runs.
            val request = current.toLoginRequest(deviceIdentity(), nowMillis())
            // The device time that was sent is reused for the drift check, so the check measures
            // against the same instant the server saw.
            handleResponse(api.login(request).getOrThrow(), request.deviceTimeMillis ?: nowMillis(), onSuccess)
        }
    }

    fun selectOrganization(option: LoginOrganizationOptionDto, onSuccess: (SessionDto) -> Unit) {
        mutableState.update {
            it.copy(
                selectedOrganizationId = option.organizationId,
                selectedBranchId = option.branchId.ifBlank { null },
                module = option.module,
            )
        }
        // Re-runs the password login with the chosen organization, branch and module; while a
        // request is loading, the choice is stored but login returns at once.
        login(onSuccess)
    }

    fun verifyTwoFactor(onSuccess: (SessionDto) -> Unit) {
        val current = mutableState.value
        val challenge = current.twoFactorChallenge ?: return
        if (current.isLoading) return
        // An expiresAt of zero or less skips the local check, and so does any value after now;
        // e.g. expiresAt 1,000 with now 2,000 expires the challenge without a request.
        if (challenge.expiresAt in 1..nowMillis()) return expireTwoFactorChallenge()
        busy(onError = { error -> if (error.isExpiredTwoFactorChallenge()) expireTwoFactorChallenge() else showError(error) }) {
            val response = api.verifyTwoFactor(VerifyTwoFactorRequest(challenge.challengeId, current.pin)).getOrThrow()
            // The verify request carries no device time, so the current time stands in for the
            // drift calculation.
            handleResponse(response, nowMillis(), onSuccess)
        }
    }

    fun loginWithPin(account: SavedLoginCredentials, pin: String, onSuccess: (SessionDto) -> Unit) {
        if (mutableState.value.isLoading) return
        busy {
            // The PIN comes from the argument, not from state, and the check runs on the IO
            // dispatcher.
            when (storage { credentials.verifyPin(account.phone, account.organizationId, pin) }) {
                PinCheck.ACCEPTED -> unlockSavedSession(account, onSuccess)
                PinCheck.INVALID -> {
                    mutableState.update { it.copy(pin = "") }
                    fail(AuthStrings.t(AuthStringKey.InvalidPin))
                }
                PinCheck.LOCKED -> {
                    mutableState.update { it.copy(pin = "") }
                    fail(pinLockedMessage())
                }
                PinCheck.MISSING -> {
                    // No PIN is stored, so the account falls back to the password path and stops
                    // showing PIN entry.
                    mutableState.update { it.copy(pin = "", selectedSavedAccountHasPin = false) }
                    fail(enterPasswordMessage())
                }
                // Only the default message of a new CredentialStorageException is shown; nothing
                // is thrown here.
                PinCheck.STORAGE_UNAVAILABLE -> fail(CredentialStorageException().message.orEmpty())
            }
        }
    }

    fun openPasswordRecovery() = mutableState.update {
        // The login phone is copied in, and every field and flag from an earlier recovery attempt
        // is reset.
        it.copy(
            recoveryOpen = true, recoveryPhone = it.phone, recoveryToken = "", recoveryNewPassword = "",
            recoveryConfirmPassword = "", recoveryTwoFactorCode = "", recoveryRequested = false,
            recoveryCompleted = false, recoveryMessage = null,
        )
    }

    fun closePasswordRecovery() = mutableState.update {
        // recoveryPhone, recoveryRequested, recoveryCompleted and recoveryMessage survive closing,
        // while tokens and passwords are wiped.
        it.copy(recoveryOpen = false, recoveryToken = "", recoveryNewPassword = "", recoveryConfirmPassword = "", recoveryTwoFactorCode = "")
    }

    fun onRecoveryPhoneChanged(value: String) = mutableState.update { it.copy(recoveryPhone = normalizeKazakhstanPhoneInput(value)) }

    fun onRecoveryTokenChanged(value: String) = mutableState.update { it.copy(recoveryToken = value) }

    fun onRecoveryNewPasswordChanged(value: String) = mutableState.update { it.copy(recoveryNewPassword = value) }

    fun onRecoveryConfirmPasswordChanged(value: String) = mutableState.update { it.copy(recoveryConfirmPassword = value) }

    fun onRecoveryTwoFactorCodeChanged(value: String) =
        mutableState.update { it.copy(recoveryTwoFactorCode = value.filter(Char::isDigit).take(6)) }

    fun editRecoveryPhone() = mutableState.update {
        // Returns to the phone step; the typed new passwords are kept.
        it.copy(recoveryRequested = false, recoveryCompleted = false, recoveryToken = "", recoveryMessage = null)
    }

    fun requestPasswordRecovery() {
        val current = mutableState.value
        if (current.isLoading) return
        if (!isCompleteKazakhstanPhone(current.recoveryPhone)) return fail(AuthStrings.t(AuthStringKey.EnterPhoneDigits))
        busy {
            val result = api.requestPasswordRecovery(toKazakhstanApiPhone(current.recoveryPhone)).getOrThrow()
            // When accepted is false, the flow stays on the phone step and only the server's
            // message is shown.
            mutableState.update { it.copy(recoveryRequested = result.accepted, recoveryMessage = result.message) }
        }
    }

    fun completePasswordRecovery() {
        val current = mutableState.value
        if (current.isLoading) return
        // The token is checked first, then the new-password rules.
        val problem = if (current.recoveryToken.isBlank()) recoveryCodeMessage()
        else newPasswordProblem(current.recoveryNewPassword, current.recoveryConfirmPassword)
        if (problem != null) return fail(problem)
        busy {
            // The token is trimmed but the password is sent as typed; an empty two-factor code is
            // passed on unchanged.
            val result = api.completePasswordRecovery(
                current.recoveryToken.trim(), current.recoveryNewPassword, current.recoveryTwoFactorCode,
            ).getOrThrow()
            // New and confirm passwords are cleared even when completed is false; only a completed
            // recovery moves the recovery phone into the login phone.
            mutableState.update {
                it.copy(
                    recoveryCompleted = result.completed, recoveryMessage = result.message,
                    recoveryNewPassword = "", recoveryConfirmPassword = "",
                    phone = if (result.completed) it.recoveryPhone else it.phone, password = "",
                )
            }
        }
    }

    fun onTemporaryPasswordNewChanged(value: String) = mutableState.update { it.copy(temporaryNewPassword = value) }

    fun onTemporaryPasswordConfirmChanged(value: String) = mutableState.update { it.copy(temporaryConfirmPassword = value) }

    // Same effect as dismissError: only errorMessage is cleared.
    fun dismissTemporaryPasswordError() = dismissError()

    fun cancelTemporaryPassword() {
        // The waiting login will not be finished; the password is cleared so that the next attempt
        // starts from a fresh entry.
        pendingSuccess = null
        mutableState.update {
            it.copy(passwordChangeRequired = false, temporaryNewPassword = "", temporaryConfirmPassword = "", password = "")
        }
    }

    // Sets the new password, then signs in with it and hands the session to the waiting login.
    fun completeTemporaryPassword() {
        val current = mutableState.value
        // Runs only after handleResponse has asked for a password change, and never while a
        // request is loading.
        if (current.isLoading || !current.passwordChangeRequired) return
        newPasswordProblem(current.temporaryNewPassword, current.temporaryConfirmPassword)?.let { return fail(it) }
        // The fallback is a no-op callback, so completeLogin still stores the session even when no
        // login is waiting.
        val onSuccess = pendingSuccess ?: {}
        busy {
            // Built from the snapshot, so it still carries the temporary password, which is sent
            // together with the new one.
            val request = current.toLoginRequest(deviceIdentity(), nowMillis())
            val result = api.completeTemporaryPassword(
                CompleteTemporaryPasswordRequest(request, current.temporaryNewPassword),
            ).getOrThrow()
            // A response with changed false throws IllegalStateException, which busy turns into
            // the shown error.
            check(result.changed)
            mutableState.update {
                it.copy(
                    password = current.temporaryNewPassword, passwordChangeRequired = false,
                    temporaryNewPassword = "", temporaryConfirmPassword = "",
                )
            }
            // Built from the updated state, so this second login uses the new password.
            val next = mutableState.value.toLoginRequest(deviceIdentity(), nowMillis())
            handleResponse(api.login(next).getOrThrow(), next.deviceTimeMillis ?: nowMillis(), onSuccess)
        }
    }

    fun dismissError() = mutableState.update { it.afterErrorDismissed() }

    private suspend fun handleResponse(response: LoginResponse, deviceTimeMillis: Long, onSuccess: (SessionDto) -> Unit) {
        val guard = response.guard
        // The server's own skew value wins. Otherwise the session's server time, or failing that
        // the guard's, minus device time is used, and only if that time is positive; e.g.
        // 1,000,400,000 − 1,000,000,000 = 400,000 ms.
        val drift = guard.deviceTimeSkewMillis
            ?: (response.session?.serverTimeMillis ?: guard.serverTimeMillis).takeIf { it > 0L }?.let { it - deviceTimeMillis }
        mutableState.update {
            // Drift within 300,000 ms either way resets loginNotice to null; 400,000 ms produces a
            // notice of 6 minutes.
            it.copy(loginNotice = drift?.takeIf { value -> abs(value) > DEVICE_TIME_MAX_DRIFT_MILLIS }?.let(::deviceClockNotice))
        }
        val session = response.session
        when {
            // Checks run in this order, so a blocked guard wins over every other field. The
            // message falls back from safeMessage to blockedReason to the generic 403 text.
            !guard.allowed -> fail(guard.safeMessage.ifBlank { guard.blockedReason }.ifBlank { localizeBackendError(BackendErrorDetails(null, null, 403)) })
            response.passwordChangeRequired != null -> mutableState.update {
                // The entered password is kept, because completeTemporaryPassword sends it as the
                // temporary one.
                it.copy(passwordChangeRequired = true, temporaryNewPassword = "", temporaryConfirmPassword = "")
            }
            response.twoFactorChallenge != null -> mutableState.update {
                // The code typed for the challenge goes into pin, which is cleared here, as are
                // any organization options.
                it.copy(twoFactorChallenge = response.twoFactorChallenge, pin = "", organizationOptions = emptyList())
            }
            // Either flag shows the options; branchSelectionRequired tells the screen whether a
            // branch is needed.
            response.requiresOrganizationSelection || response.requiresBranchSelection -> mutableState.update {
                it.copy(
                    organizationOptions = response.organizations,
                    branchSelectionRequired = response.requiresBranchSelection,
                    twoFactorChallenge = null,
                )
            }
            session != null -> completeLogin(session, onSuccess)
            else -> fail(localizeBackendError(BackendErrorDetails(null, null, 500)))
        }
    }

    private suspend fun completeLogin(session: SessionDto, onSuccess: (SessionDto) -> Unit) {
        val current = mutableState.value
        // The session is stored before the remember step, so a storage failure below cannot undo
        // the login.
        OptioSessionStore.set(session)
        // rememberLogin and pendingLocalPin come from the state as it was when completeLogin
        // started.
        if (current.rememberLogin) {
            // The session is remembered without the password; a storage failure leaves the login
            // itself standing and shows as a notice.
            try {
                storage {
                    credentials.save(session.registrationCredentials().copy(
                        autoDetectModule = current.autoDetectModule,
                        preferredLanguage = session.user.preferredLanguage,
                    ))
                    if (current.pendingLocalPin.isNotEmpty()) {
                        // The PIN is keyed by the phone and organization id of the returned
                        // session, not by the typed values.
                        credentials.savePin(LocalPinCredentials(session.user.phone, session.organization.id, current.pendingLocalPin))
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it stops the coroutine instead of becoming a
                // notice.
                throw e
            } catch (e: Exception) {
                // This notice replaces any clock-drift notice set earlier in handleResponse.
                mutableState.update { it.copy(loginNotice = e.message) }
            }
        }
        pendingSuccess = null
        mutableState.update {
            it.copy(
                password = "", pin = "", pendingLocalPin = "", twoFactorChallenge = null,
                organizationOptions = emptyList(), branchSelectionRequired = false, passwordChangeRequired = false,
            )
        }
        // The list is reloaded before onSuccess, so a newly remembered account is already present.
        reloadSavedAccounts()
        onSuccess(session)
    }

    private suspend fun unlockSavedSession(account: SavedLoginCredentials, onSuccess: (SessionDto) -> Unit) {
        // A blank token or an expiry at or before now ends the unlock without a network call.
        if (account.sessionToken.isBlank() || account.sessionExpiresAt <= nowMillis()) return expireSavedSession(account)
        // Null means another account was chosen or another check started meanwhile.
        val result = savedSessionValidation.run({ mutableState.value.selectedSavedAccount == account }) {
            api.validateSavedSession(account)
        } ?: return
        val user = result.getOrElse { error ->
            if (error is SavedSessionExpiredException) return expireSavedSession(account)
            // Every other failure goes to busy and is shown as an error.
            throw error
        }
        val refreshed = account.withRefreshedUser(user)
        // A refused restore is treated as an expired session.
        if (!OptioSessionStore.restore(refreshed)) return expireSavedSession(account)
        // A failed save of the refreshed record is ignored, and the unlock goes on.
        runCatching { storage { credentials.save(refreshed) } }
        mutableState.update { it.copy(pin = "", password = "", selectedSavedAccount = refreshed) }
        reloadSavedAccounts()
        // The session is rebuilt from the saved record with the fresh user.
        onSuccess(refreshed.toSession(user))
    }

    // The saved record loses its session and its PIN, so only the password opens it again.
    private suspend fun expireSavedSession(account: SavedLoginCredentials) {
        val invalidated = account.withoutRestorableSession()
        // Storage failures are ignored here, and the state below is updated either way.
        runCatching {
            storage {
                credentials.remove(account.phone, account.organizationId)
                credentials.save(invalidated)
            }
        }
        mutableState.update {
            // The invalidated record stays selected without a PIN, so the screen asks for the
            // password.
            it.copy(pin = "", selectedSavedAccount = invalidated, selectedSavedAccountHasPin = false, errorMessage = expiredSessionMessage())
        }
        reloadSavedAccounts()
    }

    private fun expireTwoFactorChallenge() = mutableState.update {
        // Returns to the password step, with an error localized from the expiry code and HTTP
        // status 410.
        it.copy(
            twoFactorChallenge = null, pin = "",
            errorMessage = localizeBackendError(BackendErrorDetails(null, "TWO_FACTOR_CHALLENGE_EXPIRED", 410)),
        )
    }

    private suspend fun reloadSavedAccounts() {
        val accounts = storage { credentials.loadAll() }
        mutableState.update { it.copy(savedAccounts = accounts) }
    }

    // Blocking storage calls run on the IO dispatcher; the block itself cannot suspend.
    private suspend fun <T> storage(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    // Marks the state loading while block runs; a failure becomes the shown error.
    private fun busy(onError: (Exception) -> Unit = ::showError, block: suspend () -> Unit) {
        // Set before launching, so an isLoading guard called right after already sees true.
        mutableState.update { it.copy(isLoading = true) }
        launchSafe {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e)
            } finally {
                // Runs after success, failure and cancellation alike, so loading never stays set.
                mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    // A throwable without a message falls back to its toString text.
    private fun showError(error: Throwable) = fail(error.message ?: error.toString())

    private fun fail(message: String) = mutableState.update {
        // Every error message passes through localizedLoginError with the current language before
        // it is shown.
        it.copy(errorMessage = localizedLoginError(message, OptioStrings.currentLanguage))
    }
}

/**
 * Fields the saved record lacks are filled with fixed values: the organization phone is empty and
 * createdAt is 0.
 */
private fun SavedLoginCredentials.toSession(user: UserDto): SessionDto = SessionDto(
    token = sessionToken,
    user = user,
    organization = OrganizationDto(
        id = organizationId, module = module, businessType = businessType, binOrIin = binOrIin,
        name = organizationName, phone = "", balanceTenge = balanceTenge, status = organizationStatus,
        createdAt = 0L, balanceVisible = balanceVisible,
    ),
    expiresAt = sessionExpiresAt,
)

/**
 * Rules are checked in order and the first one that fails is reported; e.g. "abc1" fails length,
 * "abcdefgh" fails the digit rule, and a valid password fails only on a mismatch.
 */
private fun newPasswordProblem(password: String, confirmation: String): String? = when {
    password.length < 8 -> AuthStrings.t(AuthStringKey.PasswordMinLength)
    password.none(Char::isDigit) -> AuthStrings.t(AuthStringKey.PasswordNeedsDigit)
    password != confirmation -> authUiText(
        ru = "Пароли не совпадают.",
        kk = "Құпиясөздер сәйкес емес.",
        en = "The passwords do not match.",
        tr = "Şifreler eşleşmiyor.",
    )
    else -> null
}

/**
 * Used both when login finds a blank password and when verifyPin reports that no PIN is stored.
 */
private fun enterPasswordMessage(): String = authUiText(
    ru = "Введите пароль.",
    kk = "Құпиясөзді енгізіңіз.",
    en = "Enter the password.",
    tr = "Şifreyi girin.",
)

/**
 * Shown by login when a pending PIN has one to three digits.
 */
private fun pinLengthMessage(): String = authUiText(
    ru = "PIN-код должен содержать от 4 до 6 цифр.",
    kk = "PIN коды 4-6 цифрдан тұруы керек.",
    en = "The PIN must have 4 to 6 digits.",
    tr = "PIN 4 ile 6 rakam arasında olmalıdır.",
)

/**
 * The lock duration in the text is fixed; it is not computed here.
 */
private fun pinLockedMessage(): String = authUiText(
    ru = "PIN-код заблокирован на 5 минут. Войдите по паролю.",
    kk = "PIN коды 5 минутқа бұғатталды. Құпиясөзбен кіріңіз.",
    en = "The PIN is locked for 5 minutes. Sign in with the password.",
    tr = "PIN 5 dakika kilitlendi. Şifreyle giriş yapın.",
)

/**
 * Shown when completePasswordRecovery finds the token blank.
 */
private fun recoveryCodeMessage(): String = authUiText(
    ru = "Введите код восстановления.",
    kk = "Қалпына келтіру кодын енгізіңіз.",
    en = "Enter the recovery code.",
    tr = "Kurtarma kodunu girin.",
)

private fun deviceClockNotice(driftMillis: Long): String {
    // Integer division rounds down, e.g. −450,000 ms gives 7 minutes. Callers pass only drift
    // above 300,000 ms, so the number shown is at least 5.
    val minutes = abs(driftMillis) / 60_000L
    return authUiText(
        ru = "Время на устройстве отличается от времени сервера на $minutes мин. Проверьте часы.",
        kk = "Құрылғы уақыты сервер уақытынан $minutes мин. ерекшеленеді. Сағатты тексеріңіз.",
        en = "The device clock differs from the server by $minutes min. Check the clock.",
        tr = "Cihaz saati sunucudan $minutes dk. farklı. Saati kontrol edin.",
    )
}
