/*
 * The user's role as the UI groups it.
 */
package kz.torvelia.core.utils.model.data

enum class Role {
    Owner,
    Admin,
    Employee,
}
