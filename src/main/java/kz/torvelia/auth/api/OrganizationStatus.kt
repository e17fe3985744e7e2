/*
 * Serializable status of an organization, which is either active or blocked.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
enum class OrganizationStatus {
    ACTIVE,
    BLOCKED,
}
