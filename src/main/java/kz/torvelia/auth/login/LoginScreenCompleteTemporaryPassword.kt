/*
 * Wraps the view model's temporary-password completion as a no-argument callback.
 */
package kz.torvelia.auth.login

private class LoginScreenCompleteTemporaryPassword(
    private val viewModel: LoginViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.completeTemporaryPassword()
    }
}
