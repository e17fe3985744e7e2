/*
 * Groups the platform tag, persistent installation id and display label of one client device.
 */
package kz.torvelia.auth

data class ClientDeviceIdentity(
    val platform: String,
    val installationId: String,
    val label: String
)
