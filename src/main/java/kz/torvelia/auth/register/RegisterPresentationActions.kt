package kz.torvelia.auth.register

import kz.torvelia.auth.api.BusinessModule
import kz.torvelia.auth.api.BusinessType

/**
 * Presentation-layer action callbacks for registration.
 */
data class RegisterPresentationActions(
    val onBack: () -> Unit,
    val onModuleChanged: (BusinessModule) -> Unit,
    val onBusinessTypeChanged: (BusinessType) -> Unit,
    val onBinChanged: (String) -> Unit,
    val onOrganizationNameChanged: (String) -> Unit,
    val onOwnerFullNameChanged: (String) -> Unit,
    val onPhoneChanged: (String) -> Unit,
    val onPasswordChanged: (String) -> Unit,
    val onEmailChanged: (String) -> Unit,
    val onRegister: () -> Unit,
    val onOpenGitHub: () -> Unit,
)
