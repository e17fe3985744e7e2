/*
 * Holds everything a login screen shows or has typed, as one immutable value: sign-in and PIN
 * input, saved accounts, organization and branch choice, a two-factor challenge, a forced password
 * change, the recovery flow, and loading and error flags.
 */
package kz.torvelia.auth.login

import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.LoginOrganizationOptionDto
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.TwoFactorChallengeDto

/**
 * Defaults describe a fresh screen: the DISTRIBUTION module with auto-detect on, empty text
 * fields, remember-login on, and nothing selected, pending or shown. Null means none chosen or no
 * message. Being a data class, a change is made with copy(), and equality compares every field.
 */
data class LoginUiState(
    val module: BusinessModule = BusinessModule.DISTRIBUTION,
    val autoDetectModule: Boolean = true,
    val phone: String = "",
    val password: String = "",
    val pin: String = "",
    val pendingLocalPin: String = "",
    val rememberLogin: Boolean = true,
    val savedAccounts: List<SavedLoginCredentials> = emptyList(),
    val selectedSavedAccount: SavedLoginCredentials? = null,
    val selectedSavedAccountHasPin: Boolean = false,
    val organizationOptions: List<LoginOrganizationOptionDto> = emptyList(),
    val selectedOrganizationId: String? = null,
    val selectedBranchId: String? = null,
    val branchSelectionRequired: Boolean = false,
    val twoFactorChallenge: TwoFactorChallengeDto? = null,
    val passwordChangeRequired: Boolean = false,
    val temporaryNewPassword: String = "",
    val temporaryConfirmPassword: String = "",
    val loginNotice: String? = null,
    val recoveryOpen: Boolean = false,
    val recoveryPhone: String = "",
    val recoveryToken: String = "",
    val recoveryNewPassword: String = "",
    val recoveryConfirmPassword: String = "",
    val recoveryTwoFactorCode: String = "",
    val recoveryRequested: Boolean = false,
    val recoveryCompleted: Boolean = false,
    val recoveryMessage: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
