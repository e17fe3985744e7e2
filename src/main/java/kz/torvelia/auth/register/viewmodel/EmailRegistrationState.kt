/*
 * Holds the immutable email registration state: stage, busy flag, draft, two-factor challenge,
 * error and retry or resend timing.
 */
package kz.torvelia.auth.register.viewmodel

import kz.torvelia.auth.api.RegistrationDraft
import kz.torvelia.auth.api.TwoFactorChallengeDto

/**
 * Starts at RESTORING with nothing loaded.
 */
data class EmailRegistrationState(
    val stage: EmailRegistrationStage = EmailRegistrationStage.RESTORING,
    val busy: Boolean = false,
    val draft: RegistrationDraft? = null,
    val challenge: TwoFactorChallengeDto? = null,
    val error: String? = null,
    val retryAfterSeconds: Long? = null,
    val resendAvailableAtMillis: Long? = null,
)
