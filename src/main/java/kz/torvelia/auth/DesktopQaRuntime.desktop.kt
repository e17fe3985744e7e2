/*
 * Picks QA or production names for the credential service and the device preference node, based on
 * one JVM system property.
 */
package kz.torvelia.auth

internal fun isDesktopQaRuntime(): Boolean {
    // A missing property gives false, and only a case-insensitive "true" selects QA.
    return System.getProperty(DESKTOP_QA_RUNTIME_PROPERTY).toBoolean()
}

internal fun desktopCredentialService(
    isQaRuntime: Boolean = isDesktopQaRuntime(),
): String {
    return if (isQaRuntime) QA_CREDENTIAL_SERVICE else PRODUCTION_CREDENTIAL_SERVICE
}

internal fun desktopDevicePreferenceNode(
    isQaRuntime: Boolean = isDesktopQaRuntime(),
): String {
    return if (isQaRuntime) "asia/optio/qa/device" else "asia/optio/device"
}

private const val PRODUCTION_CREDENTIAL_SERVICE = "asia.optio.credentials.v1"
private const val QA_CREDENTIAL_SERVICE = "asia.optio.credentials.qa.v1"
private const val DESKTOP_QA_RUNTIME_PROPERTY = "optio.desktop.qa"
