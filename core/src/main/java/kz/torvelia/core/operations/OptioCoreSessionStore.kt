/*
 * The session that the rest of the program reads: token, user id and organization id.
 */
package kz.torvelia.core.operations

object OptioCoreSessionStore {
    @Volatile
    var token: String? = null
        private set
    @Volatile
    var userId: String? = null
        private set
    @Volatile
    var organizationId: String? = null
        private set

    fun setSession(token: String, userId: String, organizationId: String) {
        this.token = token
        this.userId = userId
        this.organizationId = organizationId
    }

    fun clear() {
        token = null
        userId = null
        organizationId = null
    }
}
