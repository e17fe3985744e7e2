/*
 * Adapts the view model's new-password handler into a (String) -> Unit callback.
 */
package kz.torvelia.auth.login

private class LoginScreenTemporaryNewPassword(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.onTemporaryPasswordNewChanged(password)
    }
}
