/*
 * Serves as a Compose DisposableEffect cleanup result, so leaving composition or a key change
 * disposes the view model.
 */
package kz.torvelia.auth.login

import androidx.compose.runtime.DisposableEffectResult

private class LoginScreenDisposableEffect(
    private val viewModel: LoginViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.dispose()
    }
}
