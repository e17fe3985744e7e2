/*
 * Keys of the shared texts that OptioStrings.t translates.
 */
package kz.torvelia.core.i18n

enum class OptioStringKey {
    AuthNoBranch,
}
