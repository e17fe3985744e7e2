/*
 * Builds the desktop device identity and keeps a random installation id in user preferences, under
 * the QA or production node, so the id survives restarts.
 */
package kz.torvelia.auth

import java.util.UUID
import java.util.prefs.Preferences

fun platform(): String = "Desktop"

fun clientDeviceIdentity(): ClientDeviceIdentity {
    val preferences = Preferences.userRoot().node(desktopDevicePreferenceNode())
    // Reuse the stored installation id, or generate and persist one on first run.
    val installationId = preferences.get(INSTALLATION_ID_KEY, "")
        .ifBlank {
            UUID.randomUUID().toString().also { generated ->
                preferences.put(INSTALLATION_ID_KEY, generated)
                // Flushing writes the new id to the backing store at once, so the next run reads
                // it back instead of generating another.
                preferences.flush()
            }
        }
    // A missing or blank os.name falls back to a fixed label.
    val label = System.getProperty("os.name").orEmpty().trim().ifBlank { "Desktop device" }
    return ClientDeviceIdentity(
        platform = "desktop",
        installationId = installationId,
        label = label,
    )
}

private const val INSTALLATION_ID_KEY = "installation_id"
