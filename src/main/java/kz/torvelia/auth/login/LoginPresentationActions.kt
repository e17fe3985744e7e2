/*
 * Holds, in one immutable value, the callbacks and two display values that a login screen needs.
 * It covers sign-in fields, saved accounts, choosing an organization, password recovery and
 * outside links.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.api.LoginOrganizationOptionDto
import kz.torvelia.auth.api.SavedLoginCredentials

/**
 * Only showPlatformConsole and currentLanguageCode are plain data. Every other property is a callback,
 * and its parameter type shows what the screen passes back: edited text, a toggled Boolean, or the
 * chosen saved account or organization option. As a data class, copy can swap one handler and keep
 * the rest.
 */
data class LoginPresentationActions(
    val onBack: () -> Unit,
    val onPlatformConsole: () -> Unit,
    val showPlatformConsole: Boolean,
    val currentLanguageCode: String,
    val onOpenLanguageDialog: () -> Unit,
    val onPhoneChanged: (String) -> Unit,
    val onPasswordChanged: (String) -> Unit,
    val onPinChanged: (String) -> Unit,
    val onRememberLoginChanged: (Boolean) -> Unit,
    val onClearSavedCredentials: () -> Unit,
    val onSelectSavedAccount: (SavedLoginCredentials) -> Unit,
    val onSelectOrganization: (LoginOrganizationOptionDto) -> Unit,
    val onLogin: () -> Unit,
    val onOpenPasswordRecovery: () -> Unit,
    val onClosePasswordRecovery: () -> Unit,
    val onRecoveryPhoneChanged: (String) -> Unit,
    val onRecoveryTokenChanged: (String) -> Unit,
    val onRecoveryNewPasswordChanged: (String) -> Unit,
    val onRecoveryConfirmPasswordChanged: (String) -> Unit,
    val onRecoveryTwoFactorCodeChanged: (String) -> Unit,
    val onEditRecoveryPhone: () -> Unit,
    val onRequestPasswordRecovery: () -> Unit,
    val onCompletePasswordRecovery: () -> Unit,
    val onOpenGitHub: () -> Unit,
    val onOpenPrivacyPolicy: () -> Unit,
    val onOpenAccountDeletion: () -> Unit
)
