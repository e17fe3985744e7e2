/*
 * Signals an expired stored session, and its fixed message asks the user to sign in again.
 */
package kz.torvelia.auth.api

internal class SavedSessionExpiredException :
    IllegalStateException("Сессия истекла. Войдите заново.")
