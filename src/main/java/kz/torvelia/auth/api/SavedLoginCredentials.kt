/*
 * A single serializable record holds everything kept about a saved login, from the phone and
 * password through the organization, user profile and session token to the user's unlock and
 * visibility settings.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/**
 * Every field except module, phone and password has a default, so a record missing the others
 * still decodes or constructs. The balanceVisible default is computed from module, which must stay
 * declared before it, and an explicit value always overrides it.
 */
@Serializable
data class SavedLoginCredentials(
    val module: BusinessModule,
    val phone: String,
    val password: String,
    val organizationId: String = "",
    val organizationName: String = "",
    val businessType: BusinessType = BusinessType.IP,
    val organizationStatus: OrganizationStatus = OrganizationStatus.ACTIVE,
    val balanceTenge: Long = 0,
    val binOrIin: String = "",
    val userId: String = "",
    val userFullName: String = "",
    val role: String = "",
    val position: String = "",
    val permissions: List<String> = emptyList(),
    val userKind: UserKind = UserKind.OWNER,
    val branchId: String = "",
    val branchName: String = "",
    val email: String = "",
    val avatarId: String = "",
    val avatarUrl: String = "",
    val birthDate: String = "",
    val preferredLanguage: String = "",
    val accessVersion: Long = 0,
    val sessionToken: String = "",
    val sessionExpiresAt: Long = 0,
    val rememberLogin: Boolean = true,
    val autoDetectModule: Boolean = true,
    val permissionOnboardingVersion: Int = 0,
    val biometricUnlockEnabled: Boolean = false,
    val biometricConsentVersion: Int = 0,
    // Balance is hidden by default for retail outlets.
    val balanceVisible: Boolean = module != BusinessModule.RETAIL_OUTLET
)
