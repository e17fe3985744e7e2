/*
 * Storage failure carrying a fixed user-facing message that asks the user to unlock the device.
 */
package kz.torvelia.auth.api

class CredentialStorageException :
    IllegalStateException("Защищённое хранилище недоступно. Разблокируйте устройство и повторите попытку.")
