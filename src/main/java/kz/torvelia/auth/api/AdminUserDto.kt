/*
 * Serializable admin view pairing one user with its organization.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserDto(
    val user: UserDto,
    val organization: OrganizationDto,
)
