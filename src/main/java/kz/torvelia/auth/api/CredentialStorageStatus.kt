/*
 * Holds one storage warning, null by default, that only code in this module can set.
 */
package kz.torvelia.auth.api

object CredentialStorageStatus {
    var warning: String? = null
        internal set
}
