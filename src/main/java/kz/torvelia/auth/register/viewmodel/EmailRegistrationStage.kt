/*
 * Lists the email registration steps in order, starting from RESTORING.
 */
package kz.torvelia.auth.register.viewmodel

enum class EmailRegistrationStage { RESTORING, DETAILS, EMAIL, TOTP, SESSION, COMPLETE }
