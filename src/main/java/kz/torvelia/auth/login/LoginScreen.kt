/*
 * Renders the login screen and wires its view model's actions to the UI. The screen reads one
 * state flow from LoginViewModel and picks a desktop or mobile layout. It bundles every callback
 * into LoginPresentationActions so both layouts and the recovery dialog share the same handlers.
 * Each successful login path, whether password, saved PIN, two-factor or organization choice,
 * returns a SessionDto. That session is turned into a UserProfile before it reaches the caller.
 */
package kz.torvelia.auth.login

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.core.isDesktop
import kz.torvelia.core.openUrl
import kz.torvelia.core.access.toOptioUiRole
import kz.torvelia.core.i18n.OptioLanguage
import kz.torvelia.core.i18n.OptioStringKey
import kz.torvelia.core.i18n.OptioStrings
import kz.torvelia.core.i18n.localizeBackendError
import kz.torvelia.core.theme.optioColorScheme
import kz.torvelia.core.utils.language.LanguageDialog
import kz.torvelia.core.utils.model.data.Role
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.core.utils.support.SupportDialog

/**
 * The view model defaults to a remembered instance. It is cleared once when the screen leaves
 * composition, so a caller that passes its own instance gives up its lifetime to this screen.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onPlatformConsole: () -> Unit = {},
    showPlatformConsole: Boolean = false,
    onLoginSuccess: (UserProfile) -> Unit,
    noticeMessage: String? = null,
    onOpenGitHub: (String) -> Unit = {},
    viewModel: LoginViewModel = remember { LoginViewModel() }
) {
    // Release view model resources when the screen leaves composition
    DisposableEffect(viewModel) {
        onDispose { viewModel.dispose() }
    }

    // Every view model state change recomposes the screen, and all callbacks below read the latest
    // state through this delegate.
    val uiState by viewModel.state.collectAsState()
    val strings = OptioStrings
    val currentLanguage = strings.currentLanguage
    // Language dialog visibility is plain local UI state and is not part of the view model.
    var showLanguageDialog by remember { mutableStateOf(false) }
    // Both layouts and PasswordRecoveryDialog receive this single actions object, so changing a
    // handler here affects every surface at once.
    val presentation = LoginPresentationActions(
        onBack = onBack,
        onPlatformConsole = onPlatformConsole,
        showPlatformConsole = showPlatformConsole,
        currentLanguageCode = strings.displayCode(currentLanguage),
        onOpenLanguageDialog = { showLanguageDialog = true },
        onPhoneChanged = viewModel::onPhoneChanged,
        onPasswordChanged = viewModel::onPasswordChanged,
        onPinChanged = viewModel::onPinChanged,
        onRememberLoginChanged = viewModel::onRememberLoginChanged,
        onClearSavedCredentials = viewModel::clearSavedCredentials,
        onSelectSavedAccount = viewModel::selectSavedAccount,
        onSelectOrganization = { option ->
            viewModel.selectOrganization(option) { session: SessionDto -> onLoginSuccess(session.toLoginUserProfile()) }
        },
        onLogin = {
            val selectedSavedAccount = uiState.selectedSavedAccount
            if (uiState.twoFactorChallenge != null) {
                // The branch order matters. A pending two-factor challenge wins over everything
                // else, then saved-PIN login, and plain password login comes last.
                viewModel.verifyTwoFactor { session: SessionDto -> onLoginSuccess(session.toLoginUserProfile()) }
            } else if (shouldLoginWithSavedPin(uiState)) {
                // requireNotNull does not throw on this branch, because shouldLoginWithSavedPin
                // has already required a selected saved account.
                viewModel.loginWithPin(requireNotNull(selectedSavedAccount), uiState.pin) { session: SessionDto -> onLoginSuccess(session.toLoginUserProfile()) }
            } else {
                viewModel.login { session: SessionDto -> onLoginSuccess(session.toLoginUserProfile()) }
            }
        },
        onOpenPasswordRecovery = viewModel::openPasswordRecovery,
        onClosePasswordRecovery = viewModel::closePasswordRecovery,
        onRecoveryPhoneChanged = viewModel::onRecoveryPhoneChanged,
        onRecoveryTokenChanged = viewModel::onRecoveryTokenChanged,
        onRecoveryNewPasswordChanged = viewModel::onRecoveryNewPasswordChanged,
        onRecoveryConfirmPasswordChanged = viewModel::onRecoveryConfirmPasswordChanged,
        onRecoveryTwoFactorCodeChanged = viewModel::onRecoveryTwoFactorCodeChanged,
        onEditRecoveryPhone = viewModel::editRecoveryPhone,
        onRequestPasswordRecovery = viewModel::requestPasswordRecovery,
        onCompletePasswordRecovery = viewModel::completePasswordRecovery,
        onOpenGitHub = { onOpenGitHub("https://github.com/example-developer") },
        onOpenPrivacyPolicy = { openUrl("https://api.app.example/privacy") },
        onOpenAccountDeletion = { openUrl("https://api.app.example/account-deletion") }
    )

    MaterialTheme(colorScheme = optioColorScheme()) {
        if (isDesktop()) {
            // A notice set by the view model overrides the one passed in by the caller. The mobile
            // branch follows the same rule.
            DesktopLoginPresentation(
                state = uiState,
                actions = presentation,
                noticeMessage = uiState.loginNotice ?: noticeMessage
            )
        } else {
            MobileLoginPresentation(
                state = uiState,
                actions = presentation,
                noticeMessage = uiState.loginNotice ?: noticeMessage
            )
        }
        PasswordRecoveryDialog(state = uiState, actions = presentation)
        TemporaryPasswordDialog(
            state = uiState,
            onNewPasswordChange = viewModel::onTemporaryPasswordNewChanged,
            onConfirmPasswordChange = viewModel::onTemporaryPasswordConfirmChanged,
            onDismissError = viewModel::dismissTemporaryPasswordError,
            onChangeTemporaryPassword = viewModel::completeTemporaryPassword
        )
    }

    // This dialog sits outside the MaterialTheme block, so it uses whatever theme surrounds the
    // screen. Dismissing it asks the view model to clear errorMessage.
    uiState.errorMessage?.let { message ->
        SupportDialog(onDismiss = viewModel::dismissError, message = message)
    }
    // Choosing a language calls OptioStrings.setLanguage directly. Only onDismiss hides the dialog
    // here.
    if (showLanguageDialog) {
        LanguageDialog(
            onDismiss = { showLanguageDialog = false },
            selectedLanguage = strings.displayCode(currentLanguage),
            onSelect = strings::setLanguage
        )
    }
}

/**
 * PIN login needs three things: a selected saved account, a stored PIN and a blank password. For
 * example, a saved account with a PIN and the password "   " uses the PIN, while the password "a"
 * falls back to password login.
 */
fun shouldLoginWithSavedPin(state: LoginUiState): Boolean {
    return state.selectedSavedAccount != null &&
        state.selectedSavedAccountHasPin &&
        state.password.isBlank()
}

/**
 * Builds the profile from the session's organization and user. accountantName is always empty and
 * trialAccess is always true. Both branch-name fields get the same localized fallback when
 * branchName is blank.
 */
fun SessionDto.toLoginUserProfile(): UserProfile = UserProfile(
    iin = organization.binOrIin,
    businessName = organization.name,
    directorName = user.fullName,
    accountantName = "",
    role = user.role.toRole(),
    businessType = when (organization.module) {
        // The when is exhaustive over BusinessModule, so adding a module will not compile until it
        // is mapped here.
        BusinessModule.DISTRIBUTION -> "Distributor"
        BusinessModule.RETAIL_OUTLET -> "RetailOutlet"
        BusinessModule.MANUFACTURER -> "Producer"
    },
    companyRole = user.position.ifBlank { user.role },
    firstBranchName = user.branchName.ifBlank { authText(OptioStringKey.AuthNoBranch) },
    leaderPhone = user.phone,
    organizationId = organization.id,
    branchId = user.branchId,
    activeBranchName = user.branchName.ifBlank { authText(OptioStringKey.AuthNoBranch) },
    leaderEmail = user.email,
    permissions = user.permissions,
    trialAccess = true,
    accessRole = user.role,
    avatarId = user.avatarId,
    avatarUrl = user.avatarUrl,
    birthDate = user.birthDate,
    preferredLanguage = user.preferredLanguage,
    supportCenter = readOnlySupport
)

/**
 * Delegates entirely to toOptioUiRole. The raw string is also kept separately as accessRole.
 */
fun String.toRole(): Role = toOptioUiRole()

/**
 * The lookup uses whatever language OptioStrings currently holds, so the text is fixed at the
 * moment of the call.
 */
fun authText(key: OptioStringKey): String = OptioStrings.t(key)

/**
 * Passes the raw backend message and the chosen language straight to localizeBackendError.
 */
fun localizedLoginError(message: String, language: OptioLanguage): String =
    localizeBackendError(
        raw = message,
        language = language
    )
