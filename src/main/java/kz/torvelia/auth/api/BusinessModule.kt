/*
 * Serializable list of business modules: distribution, retail outlet and manufacturer.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

@Serializable
enum class BusinessModule {
    DISTRIBUTION,

    RETAIL_OUTLET,

    MANUFACTURER,
}
