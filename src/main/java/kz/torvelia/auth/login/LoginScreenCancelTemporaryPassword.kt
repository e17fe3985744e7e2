/*
 * Wraps the view model's temporary-password cancelation as a no-argument callback.
 */
package kz.torvelia.auth.login

private class LoginScreenCancelTemporaryPassword(
    private val viewModel: LoginViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelTemporaryPassword()
    }
}
