/*
 * Stores string credentials as generic passwords in the macOS keychain through JNA bindings to the
 * Security and CoreFoundation frameworks, with one fixed service name and each key used as the
 * account name. Every operation starts with a SecKeychainFindGenericPassword lookup. A read copies
 * the returned bytes and frees them, a write adds a new item or modifies the one found, and a
 * remove deletes it. Any status other than success or not-found makes check throw
 * IllegalStateException.
 */
package kz.torvelia.auth.api

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

class MacCredentialKeychain(private val service: String = "asia.optio.credentials.v1") : CredentialBackend {
    private val security = Native.load("Security", Security::class.java)
    private val core = Native.load("CoreFoundation", CoreFoundation::class.java)
    /**
     * Encoded once as UTF-8 and reused; every call passes byte counts, not character counts, as
     * lengths.
     */
    private val serviceBytes = service.encodeToByteArray()

    override fun read(key: String): String? {
        val account = key.encodeToByteArray(); val len = IntByReference(); val ptr = PointerByReference()
        val status = security.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, account.size, account, len, ptr, null)
        // -25300 is errSecItemNotFound
        if (status == -25300) return null
        check(status == 0)
        // The buffer is copied by exactly len.value bytes, not to a terminator, and finally frees
        // the framework-allocated buffer even if decoding throws.
        return try { ptr.value.getByteArray(0, len.value).decodeToString() } finally { security.SecKeychainItemFreeContent(null, ptr.value) }
    }

    override fun write(key: String, value: String) {
        val account = key.encodeToByteArray(); val data = value.encodeToByteArray(); val item = PointerByReference()
        // Length and password outputs are null, so only an item reference is requested, which the
        // modify branch must release.
        val found = security.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, account.size, account, null, null, item)
        // Passing a null item output means the add returns no reference, so nothing needs
        // releasing here.
        if (found == -25300) check(security.SecKeychainAddGenericPassword(null, serviceBytes.size, serviceBytes, account.size, account, data.size, data, null) == 0)
        else { check(found == 0); try { check(security.SecKeychainItemModifyAttributesAndData(item.value, null, data.size, data) == 0) } finally { core.CFRelease(item.value) } }
    }

    override fun remove(key: String) {
        val account = key.encodeToByteArray(); val item = PointerByReference()
        val status = security.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes, account.size, account, null, null, item)
        // Removing a missing key is a no-op rather than an error.
        if (status == -25300) return
        check(status == 0)
        // The reference from the lookup is released whether or not the delete succeeds.
        try { check(security.SecKeychainItemDelete(item.value) == 0) } finally { core.CFRelease(item.value) }
    }
    private interface Security : Library {
        fun SecKeychainFindGenericPassword(keychain: Pointer?, serviceLength: Int, service: ByteArray, accountLength: Int, account: ByteArray, passwordLength: IntByReference?, password: PointerByReference?, item: PointerByReference?): Int
        fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceLength: Int, service: ByteArray, accountLength: Int, account: ByteArray, passwordLength: Int, password: ByteArray, item: PointerByReference?): Int
        fun SecKeychainItemModifyAttributesAndData(item: Pointer, attributes: Pointer?, length: Int, data: ByteArray): Int
        fun SecKeychainItemDelete(item: Pointer): Int
        fun SecKeychainItemFreeContent(attrs: Pointer?, data: Pointer?): Int
    }
    private interface CoreFoundation : Library { fun CFRelease(cf: Pointer) }
}
