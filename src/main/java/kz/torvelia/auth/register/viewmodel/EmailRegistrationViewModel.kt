/*
 * Runs email-based organization registration as a stage machine published through a StateFlow:
 * restore a saved draft, start registration and send an email code, confirm that code or a TOTP
 * code, then accept the verified session. Every public action goes through operation, which runs
 * only when the state is idle and in an allowed stage, marks it busy, and turns failures into an
 * error message and an optional retry time. The draft is persisted through injected store
 * functions keyed by backend URL. The verified session sits in a private field only between
 * verification and acceptance.
 */
package kz.torvelia.auth.register.viewmodel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kz.torvelia.auth.api.CredentialStorageException
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.RegisterOrganizationRequest
import kz.torvelia.auth.api.RegistrationDraft
import kz.torvelia.auth.api.RegistrationDraftStore
import kz.torvelia.auth.api.RegistrationEmailApiException
import kz.torvelia.auth.api.RegistrationEmailBeginRequest
import kz.torvelia.auth.api.RegistrationEmailConfirmRequest
import kz.torvelia.auth.api.RegistrationEmailResumeRequest
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginStore
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.auth.api.VerifyTwoFactorRequest
import kz.torvelia.auth.api.newRegistrationResumeToken
import kz.torvelia.auth.i18n.AuthStringKey
import kz.torvelia.auth.i18n.AuthStrings
import kz.torvelia.core.BaseViewModel
import kz.torvelia.core.getPlatformTimeMillis

class EmailRegistrationViewModel(
    private val api: OptioAuthApi = OptioAuthApi(),
    private val readDraft: (String) -> RegistrationDraft? = RegistrationDraftStore::read,
    private val saveDraft: (RegistrationDraft) -> Unit = RegistrationDraftStore::save,
    private val clearDraft: (String) -> Unit = RegistrationDraftStore::clear,
    private val newToken: () -> String = ::newRegistrationResumeToken,
    private val nowMillis: () -> Long = ::getPlatformTimeMillis,
    private val saveSession: (SavedLoginCredentials) -> Unit = { SavedLoginStore.save(it) },
) : BaseViewModel() {
    private val mutableState = MutableStateFlow(EmailRegistrationState())
    val state: StateFlow<EmailRegistrationState> = mutableState.asStateFlow()
    // Set by confirm or verifyTotp and consumed by acceptSession. If saving credentials throws, it
    // stays set while the stage remains SESSION, so finishSession can retry acceptance.
    private var verifiedSession: SessionDto? = null

    // restore goes through operation, so it only runs while the stage is RESTORING and not busy.
    // Once it leaves RESTORING, later restore calls do nothing.
    init { restore() }

    // No saved draft means starting at DETAILS. A saved draft resumes at EMAIL, where a code can
    // be confirmed or delivery retried.
    fun restore() = operation(EmailRegistrationStage.RESTORING) {
        val draft = readDraft(api.backendUrl())
        mutableState.value = EmailRegistrationState(
            if (draft == null) EmailRegistrationStage.DETAILS else EmailRegistrationStage.EMAIL,
            draft = draft,
        )
    }

    fun begin(request: RegisterOrganizationRequest) = operation(EmailRegistrationStage.DETAILS) {
        require(request.email.isNotBlank())
        val draft = RegistrationDraft(
            api.backendUrl(), newToken(), request.module, request.businessType, request.binOrIin,
            request.organizationName.trim(), request.ownerFullName.trim(), request.phone, request.email.trim(),
        )
        // The draft is saved before any network call, so a restart after a failed send still
        // resumes at EMAIL.
        saveDraft(draft)
        // The state moves to EMAIL before sending, so a failed send leaves the user at EMAIL,
        // where retryDelivery is allowed.
        mutableState.value = EmailRegistrationState(EmailRegistrationStage.EMAIL, true, draft)
        sendBegin(draft, request.password)
    }

    // Drops the shown error, for example once its dialog on the DETAILS form is closed.
    fun dismissError() = mutableState.update { it.copy(error = null) }

    fun retryDelivery(password: String) {
        // The resend gate is checked before operation. For example, a delivery at 1,000,000 ms
        // allows a resend from 1,060,000 ms, and an earlier call returns silently.
        if (registrationResendRemainingSeconds(mutableState.value.resendAvailableAtMillis, nowMillis()) > 0L) return
        operation(EmailRegistrationStage.EMAIL) { sendBegin(requireNotNull(mutableState.value.draft), password) }
    }

    private suspend fun sendBegin(draft: RegistrationDraft, password: String) {
        // The password is never stored in the draft, so every send, confirm or renew call needs it
        // again. getOrThrow turns a failed Result into an exception for operation to report.
        api.beginEmailRegistration(RegistrationEmailBeginRequest(
            draft.resumeToken, RegisterOrganizationRequest(
                draft.module, draft.businessType, draft.binOrIin, draft.organizationName,
                draft.ownerFullName, draft.phone, password, draft.email, 0L,
            ))).getOrThrow()
        // If the coroutine was cancelled during the request, this throws before the state is
        // touched.
        currentCoroutineContext().ensureActive()
        // A new code may be requested one minute after delivery.
        mutableState.update {
            // The busy flag and challenge are kept from the current state. Because error and
            // retryAfterSeconds are not passed, a successful send clears any earlier error.
            EmailRegistrationState(
                EmailRegistrationStage.EMAIL, it.busy, draft, it.challenge,
                resendAvailableAtMillis = nowMillis() + EMAIL_RESEND_COOLDOWN_MILLIS,
            )
        }
    }

    fun confirm(code: String, password: String, rememberAccount: Boolean, onVerified: (SessionDto) -> Unit) =
        operation(EmailRegistrationStage.EMAIL) {
            // Only exactly eight digits pass. Anything else throws IllegalArgumentException, which
            // operation reports with the generic continue-failed message while the stage stays
            // EMAIL.
            require(code.matches(Regex("[0-9]{8}")))
            val draft = requireNotNull(mutableState.value.draft)
            val result = api.confirmEmailRegistration(RegistrationEmailConfirmRequest(
                draft.resumeToken, code, draft.phone, password)).getOrThrow()
            currentCoroutineContext().ensureActive()
            // A two-factor challenge instead of a session leads to TOTP, where verifyTotp finishes.
            result.twoFactorChallenge?.let {
                mutableState.value = EmailRegistrationState(EmailRegistrationStage.TOTP, true, draft, it)
                return@operation
            }
            verifiedSession = requireNotNull(result.session)
            // SESSION is set before acceptSession runs, so a failure while saving credentials
            // leaves the flow at SESSION rather than EMAIL.
            mutableState.value = EmailRegistrationState(EmailRegistrationStage.SESSION, true, draft)
            acceptSession(rememberAccount, onVerified)
        }

    // Allowed from EMAIL or TOTP. On success it returns to EMAIL with only the draft, dropping the
    // challenge and resend timer.
    fun renewCompleted(password: String) = operation(EmailRegistrationStage.EMAIL, EmailRegistrationStage.TOTP) {
        val draft = requireNotNull(mutableState.value.draft)
        api.renewEmailRegistration(RegistrationEmailResumeRequest(draft.resumeToken, draft.phone, password)).getOrThrow()
        currentCoroutineContext().ensureActive()
        mutableState.value = EmailRegistrationState(EmailRegistrationStage.EMAIL, draft = draft)
    }

    fun verifyTotp(
        code: String,
        recoverySaved: Boolean,
        rememberAccount: Boolean = false,
        onVerified: (SessionDto) -> Unit,
    ) = operation(EmailRegistrationStage.TOTP) {
        // Both conditions are required: the recovery codes must be confirmed as saved, and the
        // code must be exactly six digits.
        require(recoverySaved && code.matches(Regex("[0-9]{6}")))
        val challenge = requireNotNull(mutableState.value.challenge)
        val response = api.verifyTwoFactor(VerifyTwoFactorRequest(challenge.challengeId, code)).getOrThrow()
        currentCoroutineContext().ensureActive()
        val session = requireNotNull(response.session)
        // Both checks run before verifiedSession is assigned. A session that needs organization or
        // branch selection, or belongs to another user or organization, fails with the generic
        // message and leaves the stage at TOTP.
        check(response.guard.allowed && !response.requiresOrganizationSelection &&
            !response.requiresBranchSelection)
        check(session.user.id == challenge.userId &&
            session.organization.id == challenge.organizationId)
        verifiedSession = session
        mutableState.value = EmailRegistrationState(EmailRegistrationStage.SESSION, true)
        acceptSession(rememberAccount, onVerified)
    }

    fun finishSession(rememberAccount: Boolean, onVerified: (SessionDto) -> Unit) =
        operation(EmailRegistrationStage.SESSION) { acceptSession(rememberAccount, onVerified) }

    private fun acceptSession(rememberAccount: Boolean, onVerified: (SessionDto) -> Unit) {
        val session = requireNotNull(verifiedSession)
        // Credentials are saved first. A CredentialStorageException from this call surfaces its
        // own message, and the draft is then kept.
        if (rememberAccount) saveSession(session.registrationCredentials())
        // Failing to clear the draft does not block completion. It only attaches an error message
        // to the COMPLETE state.
        val cleanupError = try { clearDraft(api.backendUrl()); null } catch (_: Exception) {
            AuthStrings.t(AuthStringKey.DraftCleanupFailed)
        }
        mutableState.value = EmailRegistrationState(EmailRegistrationStage.COMPLETE, error = cleanupError)
        // The field is cleared before the callback, so the session is handed out once.
        verifiedSession = null
        onVerified(session)
    }

    // Runs the block only when idle and in an allowed stage; the busy flag is cleared afterwards.
    private fun operation(vararg allowed: EmailRegistrationStage, block: suspend () -> Unit) {
        val current = mutableState.value
        if (current.busy || current.stage !in allowed) return
        // The compare-and-set succeeds only if the state still equals the snapshot read above.
        // This stops two concurrent calls from both passing the busy check. The busy copy drops
        // the previous error.
        if (!mutableState.compareAndSet(
                current, EmailRegistrationState(current.stage, true, current.draft, current.challenge,
                    resendAvailableAtMillis = current.resendAvailableAtMillis)
            )
        ) return
        launchSafe {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown instead of being shown as an error. The finally block
                // still clears busy.
                throw e
            } catch (error: Exception) {
                mutableState.update {
                    // A server-provided retry delay overrides the resend time. For example, retry
                    // = 30 at 100,000 ms gives 130,000 ms. Otherwise the earlier resend time is
                    // kept.
                    val retry = (error as? RegistrationEmailApiException)?.retryAfterSeconds
                    EmailRegistrationState(
                        it.stage, it.busy, it.draft, it.challenge,
                        when (error) {
                            is CredentialStorageException, is RegistrationEmailApiException -> error.message
                            else -> AuthStrings.t(AuthStringKey.RegistrationContinueFailed)
                        },
                        retry,
                        if (retry != null) nowMillis() + retry * 1_000L else it.resendAvailableAtMillis,
                    )
                }
            } finally {
                // This runs on every outcome and clears only busy, keeping whatever stage, error
                // and timers the block or handler left.
                mutableState.update {
                    EmailRegistrationState(
                        it.stage, false, it.draft, it.challenge, it.error,
                        it.retryAfterSeconds, it.resendAvailableAtMillis,
                    )
                }
            }
        }
    }
}
