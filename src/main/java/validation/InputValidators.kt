package validation

/**
 * The input rules of the account screens. The password rules are the ones the sign-up and
 * password screens show as requirement rows: at least 8 characters; an upper-case and a
 * lower-case letter; a digit and a special character (anything other than a letter, a digit or
 * white space). A name is letters, optionally joined by spaces, apostrophes, hyphens or periods.
 */
object InputValidators {

    val instance get() = this

    /**
     * One rule on a text value. isValid and hasMatch are the same check: whether the value
     * satisfies the rule (rules on a single kind of character pass when the value has one).
     */
    class Validator(private val regex: Regex) {
        fun isValid(value: String): Boolean = regex.containsMatchIn(value)
        fun hasMatch(value: String): Boolean = isValid(value)
    }

    const val MIN_PASSWORD_LENGTH = 8
    private const val SPECIAL_CHAR = "[^\\p{L}\\p{N}\\s]"

    private val upperCaseRegex = Regex("\\p{Lu}")
    private val lowerCaseRegex = Regex("\\p{Ll}")
    private val digitRegex = Regex("\\p{Nd}")
    private val specialCharRegex = Regex(SPECIAL_CHAR)
    private val minLengthRegex = Regex("^.{$MIN_PASSWORD_LENGTH,}$")
    private val nameRegex = Regex("^[\\p{L}\\p{M}]+(?:[ .'\u2019-]+[\\p{L}\\p{M}]+)*\\.?$")

    /**
     * The whole password policy in one expression, for a whole-value match.
     */
    val passwordRegex = Regex(
        "^(?=.*\\p{Lu})(?=.*\\p{Ll})(?=.*\\p{Nd})(?=.*$SPECIAL_CHAR).{$MIN_PASSWORD_LENGTH,}$"
    )

    // Requirement row 2: an upper-case and a lower-case letter; row 3: a digit and a special
    // character.
    val passwordRequirement2FirstRegex = upperCaseRegex
    val passwordRequirement2SecondRegex = lowerCaseRegex
    val passwordRequirement3FirstRegex = digitRegex
    val passwordRequirement3SecondRegex = specialCharRegex

    val passwordValidator = Validator(passwordRegex)

    fun passwordValidator(): Validator = passwordValidator

    fun charRules(): Regex = passwordRegex

    fun nameValidator(): Validator = Validator(nameRegex)

    fun minLengthRule(): Validator = Validator(minLengthRegex)
    fun uppercaseRule(): Validator = Validator(upperCaseRegex)
    fun digitRule(): Validator = Validator(digitRegex)
    fun specialRule(): Validator = Validator(specialCharRegex)

    fun upperCaseValidator(): Validator = uppercaseRule()
    fun lowerCaseValidator(): Validator = Validator(lowerCaseRegex)
    fun digitValidator(): Validator = digitRule()
    fun specialCharValidator(): Validator = specialRule()

    /**
     * Request codes of the app's notifications: each is the PendingIntent request code and, as
     * text, the intent action NotificationReceiver tells them apart by.
     */
    enum class RequestCode(val value: Int) {
        BLUETOOTH_LE_SERVICE_GO_TO_SETTINGS_REQUEST_CODE(1001),
        MIRROR_CONNECTION_GO_TO_INMIRROR_DEVICE_LIST_REQUEST_CODE(1002),
        BUTTON_PRESSED_GO_TO_ACTIVITY_LOG_REQUEST_CODE(1003),
    }
}
