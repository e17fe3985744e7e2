/*
 * Runs validations so that only the newest call's result survives.
 */
package kz.torvelia.auth.api

class LatestSavedSessionValidation {
    private var latest: Any? = null

    suspend fun <T> run(
        isCurrent: () -> Boolean,
        validate: suspend () -> T,
    ): T? {
        val attempt = Any()
        latest = attempt
        if (!isCurrent()) return null
        val result = validate()
        // A later run replaces latest, so an overtaken result returns null.
        return result.takeIf { latest === attempt && isCurrent() }
    }
}
