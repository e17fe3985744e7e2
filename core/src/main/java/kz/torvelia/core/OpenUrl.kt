/*
 * Opens a web address in the system browser when the desktop supports it.
 */
package kz.torvelia.core

import java.awt.Desktop
import java.net.URI

fun openUrl(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }
}
