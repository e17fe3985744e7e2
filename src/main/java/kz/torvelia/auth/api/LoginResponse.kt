/*
 * Describes the serializable result of a login attempt, which may hold a session, organization
 * choices, pending selection or verification steps, guard state and a password-change demand.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits any field still decodes, giving null, an
 * empty list, false or a fresh LoginGuardDto.
 */
@Serializable
data class LoginResponse(
    val session: SessionDto? = null,
    val organizations: List<LoginOrganizationOptionDto> = emptyList(),
    val requiresOrganizationSelection: Boolean = false,
    val requiresBranchSelection: Boolean = false,
    val twoFactorChallenge: TwoFactorChallengeDto? = null,
    val guard: LoginGuardDto = LoginGuardDto(),
    val passwordChangeRequired: PasswordChangeRequiredDto? = null,
)
