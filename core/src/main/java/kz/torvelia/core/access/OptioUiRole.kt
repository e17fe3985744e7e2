/*
 * Maps a backend role string onto the UI role.
 */
package kz.torvelia.core.access

import kz.torvelia.core.utils.model.data.Role

fun String.toOptioUiRole(): Role {
    val value = trim().uppercase()
    return when {
        value == "OWNER" -> Role.Owner
        value.contains("ADMIN") -> Role.Admin
        else -> Role.Employee
    }
}
