/*
 * Lists the keys that name each localized text of the registration, email confirmation, two-factor
 * and login screens; each constant is only an identifier, and no text or language is attached
 * here.
 */
package kz.torvelia.auth.i18n

/**
 * Constants cover titles, field labels, button captions and validation messages; their order sets
 * each ordinal, so inserting a constant shifts the ordinals of every constant after it.
 */
enum class AuthStringKey {
    RegisterTitle,
    NewWorkspace,
    NewWorkspaceSubtitle,
    OptioIdRegistration,
    Back,
    Registration,
    ProfileAndOrganization,
    BusinessProfile,
    OrganizationData,
    BinOrIin,
    OrganizationName,
    OwnerFullName,
    Phone,
    Password,
    DirectorEmail,
    RegisterAction,
    Hide,
    Show,
    DistributionShort,
    Distribution,
    RetailOutlet,
    ManufacturerShort,
    Manufacturer,
    Login,
    BackToLogin,
    RegistrationVerification,
    ServerRetryDelay,
    RestoringDraft,
    Retry,
    EmailInstruction,
    RegistrationPassword,
    EmailCode,
    RememberAccount,
    ConfirmEmail,
    ResendEmail,
    AfterEmailConfirmation,
    AddAuthenticatorKey,
    RecoveryCodes,
    RecoveryCodesSaved,
    AuthenticatorCode,
    SecureSessionOnly,
    FinishRegistration,
    RegistrationAlreadyComplete,
    RetrySaveLogin,
    ContinueWithoutSaving,
    RegistrationComplete,
    InvalidPin,
    Verify,
    RegisterFailed,
    BinMustContain12Digits,
    EnterOrganizationName,
    EnterOwnerFullName,
    EnterPhoneDigits,
    PasswordMinLength,
    PasswordNeedsDigit,
    EnterDirectorEmail,
    EnterValidEmail,
    DraftCleanupFailed,
    RegistrationContinueFailed
}
