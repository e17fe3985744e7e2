/*
 * Two serializable user kinds, encoded by constant name, so renaming a constant changes the
 * payload.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable

/** Тип пользователя в системе. */
@Serializable
enum class UserKind {
    OWNER,

    EMPLOYEE,
}
