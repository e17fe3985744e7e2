/*
 * Serializable business types, encoded by the constant names IP or TOO.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
enum class BusinessType {
    IP,
    TOO,
}
