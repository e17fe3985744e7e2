/*
 * Gathers the login view model's helpers: a localized expired-session message, error clearing,
 * detection of an expired two-factor challenge, and building the login request from screen state.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.ClientDeviceIdentity
import kz.torvelia.auth.api.LoginRequest
import kz.torvelia.auth.i18n.authUiText
import kz.torvelia.auth.utils.toKazakhstanApiPhone
import kz.torvelia.core.i18n.BackendApiException

/**
 * Five minutes: 5 × 60,000 ms = 300,000 ms.
 */
private const val DEVICE_TIME_MAX_DRIFT_MILLIS = 5 * 60_000L

private fun expiredSessionMessage(): String = authUiText(
    ru = "Сессия истекла. Введите пароль и задайте PIN заново.",
    kk = "Сессия аяқталды. Құпиясөзді енгізіп, PIN кодын қайта орнатыңыз.",
    en = "The session expired. Enter the password and set the PIN again.",
    tr = "Oturum sona erdi. Şifreyi girip PIN'i yeniden ayarlayın.",
)

internal fun LoginUiState.afterErrorDismissed(): LoginUiState =
    copy(error = "")

/**
 * Matches the structured error code only when the throwable is a BackendApiException. For any
 * throwable it also matches either of two message phrases, ignoring case. A null message counts as
 * empty and so never matches.
 */
private fun Throwable.isExpiredTwoFactorChallenge(): Boolean {
    val apiError = this as? BackendApiException
    return apiError?.details?.code == "TWO_FACTOR_CHALLENGE_EXPIRED" ||
        message.orEmpty().contains("Two-factor challenge not found or expired", ignoreCase = true) ||
        message.orEmpty().contains("Two-factor challenge expired", ignoreCase = true)
}

/**
 * Normalizes the phone for the API. It puts the device's platform into deviceId, fixes the session
 * lifetime at 150 days, and sends an empty branch id when no branch is selected.
 */
internal fun LoginUiState.toLoginRequest(
    device: ClientDeviceIdentity,
    deviceTimeMillis: Long,
): LoginRequest = LoginRequest(
    phone = phone.toKazakhstanApiPhone(),
    password = password,
    organizationId = selectedOrganizationId,
    expiresInDays = 150,
    deviceId = device.platform,
    installationId = device.installationId,
    deviceName = device.label,
    branchId = selectedBranchId.orEmpty(),
    deviceTimeMillis = deviceTimeMillis,
)
