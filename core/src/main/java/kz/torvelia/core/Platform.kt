/*
 * Desktop (JVM) platform values that the auth module reads: the platform name, the wall clock, the
 * backend address setting and the client version that requests carry.
 */
package kz.torvelia.core

class Platform(val name: String)

val platform: Platform = Platform("Desktop " + System.getProperty("os.name").orEmpty())

@JvmName("currentPlatform")
fun getPlatform(): Platform = platform

fun isDesktop(): Boolean = true

val platformTimeMillis: Long
    get() = System.currentTimeMillis()

@JvmName("currentPlatformTimeMillis")
fun getPlatformTimeMillis(): Long = System.currentTimeMillis()

/**
 * The backend address: the system property `optio.backend.url`, else the environment variable
 * `OPTIO_BACKEND_URL`, else the stand-in backend on this machine.
 */
fun platformBackendBaseUrl(): String =
    (System.getProperty("optio.backend.url") ?: System.getenv("OPTIO_BACKEND_URL"))
        ?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: "http://127.0.0.1:8080"

fun platformClientVersion(): String = "1.0.0"

fun platformClientBuild(): Int = 1
