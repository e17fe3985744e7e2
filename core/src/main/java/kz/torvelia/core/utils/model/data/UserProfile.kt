/*
 * The signed-in user's profile as the screens show it.
 */
package kz.torvelia.core.utils.model.data

/**
 * The signed-in user's profile as the screens use it; Main shows businessName and directorName.
 * Only pin has a default (null), so every other field must be given when building one.
 */
data class UserProfile(
    val iin: String,
    val businessName: String,
    val directorName: String,
    val accountantName: String,
    val role: Role,
    val businessType: String,
    val companyRole: String,
    val firstBranchName: String,
    val leaderPhone: String,
    val organizationId: String,
    val branchId: String,
    val activeBranchName: String,
    val leaderEmail: String,
    val permissions: List<String>,
    val trialAccess: Boolean,
    val accessRole: String,
    val avatarId: String,
    val avatarUrl: String,
    val birthDate: String,
    val preferredLanguage: String,
    val supportCenter: Boolean,
    val pin: String? = null,
)
