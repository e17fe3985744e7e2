/*
 * Keeps the signed-in access context as an observable state and copies its token, user id and
 * organization id into the core session store. A live session fills both stores. Saved credentials
 * fill both only while they are still valid, and clear empties both, so the two stores stay in
 * step.
 */
package kz.torvelia.auth.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kz.torvelia.core.operations.OptioCoreSessionStore
import kz.torvelia.core.platformTimeMillis

object OptioSessionStore {
    /**
     * A saved session that expires within this margin is treated as already expired.
     */
    private const val SESSION_EXPIRY_SKEW_MS = 30_000L
    private val _context = MutableStateFlow<OptioAccessContext?>(null)
    val context: StateFlow<OptioAccessContext?> = _context.asStateFlow()

    fun set(session: SessionDto) {
        OptioCoreSessionStore.setSession(session.token, session.user.id, session.organization.id)
        _context.value = session.toAccessContext()
    }

    /**
     * For example, with now at 1,000,000 and expiresAt at 1,020,000, the check needs a value above
     * 1,030,000, so restore fails. A failed restore also clears any current session.
     */
    fun restore(credentials: SavedLoginCredentials): Boolean {
        val expiresAt = credentials.sessionExpiresAt
        val canRestore = credentials.sessionToken.isNotBlank() &&
            credentials.userId.isNotBlank() &&
            credentials.organizationId.isNotBlank() &&
            expiresAt > 0L &&
            expiresAt > platformTimeMillis + SESSION_EXPIRY_SKEW_MS
        if (!canRestore) {
            clear()
            return false
        }
        // Observers see the restored context before the core store receives the token.
        _context.value = OptioAccessContext(
            token = credentials.sessionToken,
            module = credentials.module,
            organizationId = credentials.organizationId,
            organizationName = credentials.organizationName,
            businessType = credentials.businessType,
            organizationStatus = credentials.organizationStatus,
            // A hidden balance is not carried into the restored context.
            balanceTenge = if (credentials.balanceVisible) credentials.balanceTenge else 0L,
            userId = credentials.userId,
            userFullName = credentials.userFullName,
            userRole = credentials.role,
            userPosition = credentials.position,
            permissions = credentials.permissions,
            userKind = credentials.userKind,
            expiresAt = credentials.sessionExpiresAt,
            accessVersion = credentials.accessVersion,
            readOnlySupport = false,
            supportReason = "",
            balanceVisible = credentials.balanceVisible,
        )
        OptioCoreSessionStore.setSession(credentials.sessionToken, credentials.userId, credentials.organizationId)
        return true
    }

    fun clear() {
        _context.value = null
        OptioCoreSessionStore.clear()
    }
}
