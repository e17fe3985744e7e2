/*
 * Adapts the view model's password-confirmation handler into a (String) -> Unit callback for the
 * form.
 */
package kz.torvelia.auth.login

private class LoginScreenTemporaryConfirmPassword(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.onTemporaryPasswordConfirmChanged(password)
    }
}
