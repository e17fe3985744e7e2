/*
 * Serializable snapshot of an unfinished registration, tagged with the backend it was started
 * against so it can resume there.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
class RegistrationDraft(
    val backendUrl: String,
    val resumeToken: String,
    val module: BusinessModule,
    val businessType: BusinessType,
    val binOrIin: String,
    val organizationName: String,
    val ownerFullName: String,
    val phone: String,
    val email: String,
)
