/*
 * Returns one of four caller-supplied translations, chosen by the current app-wide language, which
 * is read on every call.
 */
package kz.torvelia.auth.i18n

import kz.torvelia.core.i18n.OptioLanguage
import kz.torvelia.core.i18n.OptioStrings

internal fun authUiText(ru: String, kk: String, en: String, tr: String): String =
    when (OptioStrings.currentLanguage) {
        OptioLanguage.Ru -> ru
        OptioLanguage.Kk -> kk
        OptioLanguage.En -> en
        OptioLanguage.Tr -> tr
    }

/*
 * Supplies the localized text for the registration and sign-in screens from a fixed table of four
 * languages, keyed by AuthStringKey. Callers get a plain string through t or fill in "{name}"
 * placeholders through format, and both read the language from OptioStrings.currentLanguage at the
 * moment of the call. The internal textFor and formatFor variants take the language as a parameter
 * instead, so they do not depend on that shared setting. All lookups end in the private values
 * map. A missing language or key throws rather than falling back, and hasCompleteTable lets that
 * gap be found before any screen asks for the text.
 */
/**
 * Stateless apart from the read-only values table, which is built once when the object is first
 * used, so every function here only reads shared data.
 */
object AuthStrings {
    /**
     * Delegates to textFor with whatever OptioStrings.currentLanguage holds right now, so two
     * calls around a language switch can return different text for the same key; nothing here
     * caches or observes the language.
     */
    fun t(key: AuthStringKey): String = textFor(OptioStrings.currentLanguage, key)

    /**
     * Two map lookups: values[language] picks the language table and get(key) picks the entry.
     * Either can yield null, when the language has no table or the table lacks the key, and the
     * elvis then calls error, which throws IllegalStateException with a message naming both, for
     * example "Missing auth translation for En:Retry". There is no fallback to another language
     * and no empty string, so a gap in the table surfaces as a crash at the first lookup of that
     * key.
     */
    internal fun textFor(language: OptioLanguage, key: AuthStringKey): String =
        values[language]?.get(key)
            ?: error("Missing auth translation for $language:$key")

    // Replaces each "{name}" placeholder with the matching argument value.
    fun format(key: AuthStringKey, vararg arguments: Pair<String, Any>): String =
        arguments.fold(t(key)) { text, (name, value) ->
            text.replace("{$name}", value.toString())
        }

    /**
     * Works like format but starts from textFor with the given language, so the result ignores
     * OptioStrings.currentLanguage. The fold takes each pair in argument order and replaces every
     * occurrence of "{name}" in the text built so far with value.toString(). For example,
     * ServerRetryDelay with "seconds" to 30 in En gives "The server asks you to wait 30 sec.
     * before trying again." A name with no matching placeholder changes nothing, and a placeholder
     * with no argument stays in the text literally. If the same name appears twice, only the first
     * pair takes effect, because its replacement has already removed the placeholder. Because
     * replacement runs on the accumulated text, an inserted value that happens to contain a later
     * "{name}" is replaced as well.
     */
    internal fun formatFor(
        language: OptioLanguage,
        key: AuthStringKey,
        vararg arguments: Pair<String, Any>
    ): String = arguments.fold(textFor(language, key)) { text, (name, value) ->
        text.replace("{$name}", value.toString())
    }

    /**
     * Compares the key set of the language's table with the set of all AuthStringKey entries. The
     * map's keys are typed AuthStringKey, so the two sets are equal only when every enum entry has
     * a translation. When the language has no table, the left side is null and the result is
     * false. Adding a new AuthStringKey entry makes this false for every language until each of
     * the four tables gains a line for it. Since mapOf keeps the last value when a key is
     * repeated, a duplicated key does not count twice and cannot make up for a missing one.
     */
    internal fun hasCompleteTable(language: OptioLanguage): Boolean =
        values[language]?.keys == AuthStringKey.entries.toSet()

    /**
     * Each language maps every AuthStringKey to its text, and all four tables must hold the same
     * keys, because textFor throws on any gap. Placeholder names such as "{seconds}" in
     * ServerRetryDelay must be spelled identically in every language and must match the names
     * callers pass to format, otherwise the placeholder stays in the text literally. mapOf keeps
     * the last value for a repeated key without warning, so a copied line that is not renamed
     * hides the earlier entry. Keys are looked up by identity, so the order of entries inside each
     * table has no effect.
     */
    private val values = mapOf(
        OptioLanguage.Ru to mapOf(
            AuthStringKey.RegisterTitle to "Регистрация",
            AuthStringKey.NewWorkspace to "Новое рабочее пространство",
            AuthStringKey.NewWorkspaceSubtitle to "Создайте организацию и начните настройку команды.",
            AuthStringKey.OptioIdRegistration to "Optio ID · Регистрация",
            AuthStringKey.Back to "Назад",
            AuthStringKey.Registration to "Регистрация",
            AuthStringKey.ProfileAndOrganization to "Профиль и реквизиты организации",
            AuthStringKey.BusinessProfile to "Профиль бизнеса",
            AuthStringKey.OrganizationData to "Данные организации",
            AuthStringKey.BinOrIin to "БИН / ИИН",
            AuthStringKey.OrganizationName to "Название организации *",
            AuthStringKey.OwnerFullName to "ФИО владельца *",
            AuthStringKey.Phone to "Телефон *",
            AuthStringKey.Password to "Пароль *",
            AuthStringKey.DirectorEmail to "Email директора *",
            AuthStringKey.RegisterAction to "ЗАРЕГИСТРИРОВАТЬ",
            AuthStringKey.Hide to "Скрыть",
            AuthStringKey.Show to "Показать",
            AuthStringKey.DistributionShort to "Дистриб.",
            AuthStringKey.Distribution to "Дистрибуция",
            AuthStringKey.RetailOutlet to "Точка",
            AuthStringKey.ManufacturerShort to "Производ.",
            AuthStringKey.Manufacturer to "Производитель",
            AuthStringKey.Login to "Вход",
            AuthStringKey.BackToLogin to "Назад ко входу",
            AuthStringKey.RegistrationVerification to "Подтверждение регистрации",
            AuthStringKey.ServerRetryDelay to "Сервер просит подождать {seconds} сек. перед повторной попыткой.",
            AuthStringKey.RestoringDraft to "Восстановление защищённого черновика",
            AuthStringKey.Retry to "Повторить",
            AuthStringKey.EmailInstruction to "Введите 8-значный код из письма и пароль, указанный при регистрации. Пароль не сохраняется в черновике.",
            AuthStringKey.RegistrationPassword to "Пароль регистрации",
            AuthStringKey.EmailCode to "Код из письма",
            AuthStringKey.RememberAccount to "Запомнить аккаунт на этом устройстве",
            AuthStringKey.ConfirmEmail to "Подтвердить email",
            AuthStringKey.ResendEmail to "Повторить отправку письма",
            AuthStringKey.AfterEmailConfirmation to "После подтверждения вы войдёте по паролю. Двухэтапную защиту можно включить позже в профиле.",
            AuthStringKey.AddAuthenticatorKey to "Добавьте ключ в приложение-аутентификатор. Затем сохраните резервные коды в надёжном месте.",
            AuthStringKey.RecoveryCodes to "Резервные коды",
            AuthStringKey.RecoveryCodesSaved to "Я сохранил резервные коды",
            AuthStringKey.AuthenticatorCode to "6-значный код аутентификатора",
            AuthStringKey.SecureSessionOnly to "Сохраняется только защищённая сессия. Пароль и коды аутентификатора не сохраняются.",
            AuthStringKey.FinishRegistration to "Завершить регистрацию",
            AuthStringKey.RegistrationAlreadyComplete to "Регистрация уже завершена на сервере. Осталось сохранить вход на устройстве. Повторный код TOTP не нужен.",
            AuthStringKey.RetrySaveLogin to "Повторить сохранение входа",
            AuthStringKey.ContinueWithoutSaving to "Продолжить без сохранения входа",
            AuthStringKey.RegistrationComplete to "Регистрация завершена. Можно войти в компанию.",
            AuthStringKey.InvalidPin to "❌ Неверный PIN-код",
            AuthStringKey.Verify to "ПРОВЕРИТЬ",
            AuthStringKey.RegisterFailed to "Не удалось зарегистрировать организацию",
            AuthStringKey.BinMustContain12Digits to "БИН/ИИН должен содержать 12 цифр",
            AuthStringKey.EnterOrganizationName to "Введите название организации",
            AuthStringKey.EnterOwnerFullName to "Введите ФИО владельца",
            AuthStringKey.EnterPhoneDigits to "Введите 10 цифр номера телефона",
            AuthStringKey.PasswordMinLength to "Пароль должен содержать минимум 8 символов",
            AuthStringKey.PasswordNeedsDigit to "Пароль должен содержать хотя бы одну цифру",
            AuthStringKey.EnterDirectorEmail to "Введите email директора для подтверждения регистрации",
            AuthStringKey.EnterValidEmail to "Введите корректный email",
            AuthStringKey.DraftCleanupFailed to "Регистрация завершена, но не удалось удалить защищённый черновик.",
            AuthStringKey.RegistrationContinueFailed to "Не удалось продолжить регистрацию. Проверьте данные и повторите попытку."
        ),
        OptioLanguage.Kk to mapOf(
            AuthStringKey.RegisterTitle to "Тіркелу",
            AuthStringKey.NewWorkspace to "Жаңа жұмыс кеңістігі",
            AuthStringKey.NewWorkspaceSubtitle to "Ұйым құрып, команданы баптауды бастаңыз.",
            AuthStringKey.OptioIdRegistration to "Optio ID · Тіркелу",
            AuthStringKey.Back to "Артқа",
            AuthStringKey.Registration to "Тіркелу",
            AuthStringKey.ProfileAndOrganization to "Профиль және ұйым деректемелері",
            AuthStringKey.BusinessProfile to "Бизнес профилі",
            AuthStringKey.OrganizationData to "Ұйым деректері",
            AuthStringKey.BinOrIin to "БСН / ЖСН",
            AuthStringKey.OrganizationName to "Ұйым атауы *",
            AuthStringKey.OwnerFullName to "Иесінің аты-жөні *",
            AuthStringKey.Phone to "Телефон *",
            AuthStringKey.Password to "Құпиясөз *",
            AuthStringKey.DirectorEmail to "Директордың email-ы *",
            AuthStringKey.RegisterAction to "ТІРКЕЛУ",
            AuthStringKey.Hide to "Жасыру",
            AuthStringKey.Show to "Көрсету",
            AuthStringKey.DistributionShort to "Дистриб.",
            AuthStringKey.Distribution to "Дистрибуция",
            AuthStringKey.RetailOutlet to "Сауда нүктесі",
            AuthStringKey.ManufacturerShort to "Өндір.",
            AuthStringKey.Manufacturer to "Өндіруші",
            AuthStringKey.Login to "Кіру",
            AuthStringKey.BackToLogin to "Кіруге оралу",
            AuthStringKey.RegistrationVerification to "Тіркелуді растау",
            AuthStringKey.ServerRetryDelay to "Сервер қайталап көру алдында {seconds} сек. күтуді сұрайды.",
            AuthStringKey.RestoringDraft to "Қорғалған нобайды қалпына келтіру",
            AuthStringKey.Retry to "Қайталау",
            AuthStringKey.EmailInstruction to "Хаттағы 8 таңбалы кодты және тіркелу кезінде көрсетілген құпиясөзді енгізіңіз. Құпиясөз нобайда сақталмайды.",
            AuthStringKey.RegistrationPassword to "Тіркелу құпиясөзі",
            AuthStringKey.EmailCode to "Хаттағы код",
            AuthStringKey.RememberAccount to "Аккаунтты осы құрылғыда сақтау",
            AuthStringKey.ConfirmEmail to "Email-ды растау",
            AuthStringKey.ResendEmail to "Хатты қайта жіберу",
            AuthStringKey.AfterEmailConfirmation to "Растаудан кейін құпиясөзбен кіресіз. Екі сатылы қорғауды кейін профильде қосуға болады.",
            AuthStringKey.AddAuthenticatorKey to "Кілтті аутентификатор қолданбасына қосыңыз. Содан кейін резервтік кодтарды қауіпсіз жерде сақтаңыз.",
            AuthStringKey.RecoveryCodes to "Резервтік кодтар",
            AuthStringKey.RecoveryCodesSaved to "Резервтік кодтарды сақтадым",
            AuthStringKey.AuthenticatorCode to "Аутентификатордың 6 таңбалы коды",
            AuthStringKey.SecureSessionOnly to "Тек қорғалған сессия сақталады. Құпиясөз бен аутентификатор кодтары сақталмайды.",
            AuthStringKey.FinishRegistration to "Тіркелуді аяқтау",
            AuthStringKey.RegistrationAlreadyComplete to "Тіркелу серверде аяқталған. Құрылғыда кіруді сақтау ғана қалды. TOTP кодын қайталау қажет емес.",
            AuthStringKey.RetrySaveLogin to "Кіруді сақтауды қайталау",
            AuthStringKey.ContinueWithoutSaving to "Сақтамай жалғастыру",
            AuthStringKey.RegistrationComplete to "Тіркелу аяқталды. Компанияға кіруге болады.",
            AuthStringKey.InvalidPin to "❌ PIN-код қате",
            AuthStringKey.Verify to "ТЕКСЕРУ",
            AuthStringKey.RegisterFailed to "Ұйымды тіркеу мүмкін болмады",
            AuthStringKey.BinMustContain12Digits to "БСН/ЖСН 12 цифрдан тұруы керек",
            AuthStringKey.EnterOrganizationName to "Ұйым атауын енгізіңіз",
            AuthStringKey.EnterOwnerFullName to "Иесінің аты-жөнін енгізіңіз",
            AuthStringKey.EnterPhoneDigits to "Телефон нөмірінің 10 цифрын енгізіңіз",
            AuthStringKey.PasswordMinLength to "Құпиясөз кемінде 8 таңбадан тұруы керек",
            AuthStringKey.PasswordNeedsDigit to "Құпиясөзде кемінде бір цифр болуы керек",
            AuthStringKey.EnterDirectorEmail to "Тіркелуді растау үшін директордың email-ын енгізіңіз",
            AuthStringKey.EnterValidEmail to "Дұрыс email енгізіңіз",
            AuthStringKey.DraftCleanupFailed to "Тіркелу аяқталды, бірақ қорғалған нобайды жою мүмкін болмады.",
            AuthStringKey.RegistrationContinueFailed to "Тіркелуді жалғастыру мүмкін болмады. Деректерді тексеріп, қайталап көріңіз."
        ),
        OptioLanguage.En to mapOf(
            AuthStringKey.RegisterTitle to "Registration",
            AuthStringKey.NewWorkspace to "New workspace",
            AuthStringKey.NewWorkspaceSubtitle to "Create an organization and start setting up your team.",
            AuthStringKey.OptioIdRegistration to "Optio ID · Registration",
            AuthStringKey.Back to "Back",
            AuthStringKey.Registration to "Registration",
            AuthStringKey.ProfileAndOrganization to "Profile and organization details",
            AuthStringKey.BusinessProfile to "Business profile",
            AuthStringKey.OrganizationData to "Organization details",
            AuthStringKey.BinOrIin to "BIN / IIN",
            AuthStringKey.OrganizationName to "Organization name *",
            AuthStringKey.OwnerFullName to "Owner's full name *",
            AuthStringKey.Phone to "Phone *",
            AuthStringKey.Password to "Password *",
            AuthStringKey.DirectorEmail to "Director's email *",
            AuthStringKey.RegisterAction to "REGISTER",
            AuthStringKey.Hide to "Hide",
            AuthStringKey.Show to "Show",
            AuthStringKey.DistributionShort to "Distrib.",
            AuthStringKey.Distribution to "Distribution",
            AuthStringKey.RetailOutlet to "Retail outlet",
            AuthStringKey.ManufacturerShort to "Manuf.",
            AuthStringKey.Manufacturer to "Manufacturer",
            AuthStringKey.Login to "Sign in",
            AuthStringKey.BackToLogin to "Back to sign in",
            AuthStringKey.RegistrationVerification to "Registration verification",
            AuthStringKey.ServerRetryDelay to "The server asks you to wait {seconds} sec. before trying again.",
            AuthStringKey.RestoringDraft to "Restoring secure draft",
            AuthStringKey.Retry to "Retry",
            AuthStringKey.EmailInstruction to "Enter the 8-digit code from the email and the password used during registration. The password is not stored in the draft.",
            AuthStringKey.RegistrationPassword to "Registration password",
            AuthStringKey.EmailCode to "Email code",
            AuthStringKey.RememberAccount to "Remember account on this device",
            AuthStringKey.ConfirmEmail to "Confirm email",
            AuthStringKey.ResendEmail to "Resend email",
            AuthStringKey.AfterEmailConfirmation to "After confirmation, you will sign in with your password. Two-step protection can be enabled later in your profile.",
            AuthStringKey.AddAuthenticatorKey to "Add the key to an authenticator app, then keep the recovery codes in a safe place.",
            AuthStringKey.RecoveryCodes to "Recovery codes",
            AuthStringKey.RecoveryCodesSaved to "I saved the recovery codes",
            AuthStringKey.AuthenticatorCode to "6-digit authenticator code",
            AuthStringKey.SecureSessionOnly to "Only the secure session is stored. The password and authenticator codes are never saved.",
            AuthStringKey.FinishRegistration to "Finish registration",
            AuthStringKey.RegistrationAlreadyComplete to "Registration is already complete on the server. Only the device sign-in needs to be saved; another TOTP code is not required.",
            AuthStringKey.RetrySaveLogin to "Retry saving sign-in",
            AuthStringKey.ContinueWithoutSaving to "Continue without saving sign-in",
            AuthStringKey.RegistrationComplete to "Registration is complete. You can sign in to the company.",
            AuthStringKey.InvalidPin to "❌ Incorrect PIN",
            AuthStringKey.Verify to "VERIFY",
            AuthStringKey.RegisterFailed to "Could not register the organization",
            AuthStringKey.BinMustContain12Digits to "BIN/IIN must contain 12 digits",
            AuthStringKey.EnterOrganizationName to "Enter the organization name",
            AuthStringKey.EnterOwnerFullName to "Enter the owner's full name",
            AuthStringKey.EnterPhoneDigits to "Enter the 10-digit phone number",
            AuthStringKey.PasswordMinLength to "Password must contain at least 8 characters",
            AuthStringKey.PasswordNeedsDigit to "Password must contain at least one digit",
            AuthStringKey.EnterDirectorEmail to "Enter the director's email to verify registration",
            AuthStringKey.EnterValidEmail to "Enter a valid email",
            AuthStringKey.DraftCleanupFailed to "Registration is complete, but the secure draft could not be removed.",
            AuthStringKey.RegistrationContinueFailed to "Could not continue registration. Check the details and try again."
        ),
        OptioLanguage.Tr to mapOf(
            AuthStringKey.RegisterTitle to "Kayıt",
            AuthStringKey.NewWorkspace to "Yeni çalışma alanı",
            AuthStringKey.NewWorkspaceSubtitle to "Bir kuruluş oluşturun ve ekibinizi kurmaya başlayın.",
            AuthStringKey.OptioIdRegistration to "Optio ID · Kayıt",
            AuthStringKey.Back to "Geri",
            AuthStringKey.Registration to "Kayıt",
            AuthStringKey.ProfileAndOrganization to "Profil ve kuruluş bilgileri",
            AuthStringKey.BusinessProfile to "İşletme profili",
            AuthStringKey.OrganizationData to "Kuruluş bilgileri",
            AuthStringKey.BinOrIin to "BIN / IIN",
            AuthStringKey.OrganizationName to "Kuruluş adı *",
            AuthStringKey.OwnerFullName to "Sahibin adı soyadı *",
            AuthStringKey.Phone to "Telefon *",
            AuthStringKey.Password to "Şifre *",
            AuthStringKey.DirectorEmail to "Yönetici e-postası *",
            AuthStringKey.RegisterAction to "KAYDOL",
            AuthStringKey.Hide to "Gizle",
            AuthStringKey.Show to "Göster",
            AuthStringKey.DistributionShort to "Dağıtım",
            AuthStringKey.Distribution to "Dağıtım",
            AuthStringKey.RetailOutlet to "Satış noktası",
            AuthStringKey.ManufacturerShort to "Üretici",
            AuthStringKey.Manufacturer to "Üretici",
            AuthStringKey.Login to "Giriş",
            AuthStringKey.BackToLogin to "Girişe dön",
            AuthStringKey.RegistrationVerification to "Kayıt doğrulama",
            AuthStringKey.ServerRetryDelay to "Sunucu yeniden denemeden önce {seconds} sn. beklemenizi istiyor.",
            AuthStringKey.RestoringDraft to "Güvenli taslak geri yükleniyor",
            AuthStringKey.Retry to "Yeniden dene",
            AuthStringKey.EmailInstruction to "E-postadaki 8 haneli kodu ve kayıt sırasında kullandığınız şifreyi girin. Şifre taslakta saklanmaz.",
            AuthStringKey.RegistrationPassword to "Kayıt şifresi",
            AuthStringKey.EmailCode to "E-posta kodu",
            AuthStringKey.RememberAccount to "Hesabı bu cihazda hatırla",
            AuthStringKey.ConfirmEmail to "E-postayı doğrula",
            AuthStringKey.ResendEmail to "E-postayı yeniden gönder",
            AuthStringKey.AfterEmailConfirmation to "Doğrulamadan sonra şifrenizle giriş yapacaksınız. İki adımlı koruma daha sonra profilden etkinleştirilebilir.",
            AuthStringKey.AddAuthenticatorKey to "Anahtarı bir kimlik doğrulama uygulamasına ekleyin, ardından kurtarma kodlarını güvenli bir yerde saklayın.",
            AuthStringKey.RecoveryCodes to "Kurtarma kodları",
            AuthStringKey.RecoveryCodesSaved to "Kurtarma kodlarını kaydettim",
            AuthStringKey.AuthenticatorCode to "6 haneli doğrulayıcı kodu",
            AuthStringKey.SecureSessionOnly to "Yalnızca güvenli oturum saklanır. Şifre ve doğrulayıcı kodları kaydedilmez.",
            AuthStringKey.FinishRegistration to "Kaydı tamamla",
            AuthStringKey.RegistrationAlreadyComplete to "Kayıt sunucuda tamamlandı. Yalnızca cihazdaki girişin kaydedilmesi gerekiyor; yeniden TOTP kodu gerekmez.",
            AuthStringKey.RetrySaveLogin to "Girişi kaydetmeyi yeniden dene",
            AuthStringKey.ContinueWithoutSaving to "Girişi kaydetmeden devam et",
            AuthStringKey.RegistrationComplete to "Kayıt tamamlandı. Kuruluşa giriş yapabilirsiniz.",
            AuthStringKey.InvalidPin to "❌ PIN yanlış",
            AuthStringKey.Verify to "DOĞRULA",
            AuthStringKey.RegisterFailed to "Kuruluş kaydedilemedi",
            AuthStringKey.BinMustContain12Digits to "BIN/IIN 12 haneden oluşmalıdır",
            AuthStringKey.EnterOrganizationName to "Kuruluş adını girin",
            AuthStringKey.EnterOwnerFullName to "Sahibin adını soyadını girin",
            AuthStringKey.EnterPhoneDigits to "10 haneli telefon numarasını girin",
            AuthStringKey.PasswordMinLength to "Şifre en az 8 karakter olmalıdır",
            AuthStringKey.PasswordNeedsDigit to "Şifre en az bir rakam içermelidir",
            AuthStringKey.EnterDirectorEmail to "Kaydı doğrulamak için yöneticinin e-postasını girin",
            AuthStringKey.EnterValidEmail to "Geçerli bir e-posta girin",
            AuthStringKey.DraftCleanupFailed to "Kayıt tamamlandı ancak güvenli taslak kaldırılamadı.",
            AuthStringKey.RegistrationContinueFailed to "Kayıt sürdürülemedi. Bilgileri kontrol edip yeniden deneyin."
        )
    )
}
