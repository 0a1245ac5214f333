package validation

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the sign-up, sign-in, reset and change-password/name forms check their fields by. */
class InputValidatorsTest {

    private fun check(rule: (String) -> Boolean, vararg cases: Pair<String, Boolean>) =
        cases.forEach { (value, expected) -> assertEquals("\"$value\"", expected, rule(value)) }

    @Test
    fun passwordPolicyNeedsEveryRequirementRow() = check(
        InputValidators.passwordValidator()::isValid,
        "Abcdef1!" to true,
        "Abcde1!" to false,   // 7 characters
        "abcdef1!" to false,  // no upper case
        "ABCDEF1!" to false,  // no lower case
        "Abcdefg!" to false,  // no digit
        "Abcdefg1" to false,  // no special character
    )

    @Test
    fun requirementRowRules() {
        check(InputValidators.minLengthRule()::isValid, "12345678" to true, "1234567" to false)
        check(InputValidators.uppercaseRule()::isValid, "aB" to true, "ab" to false)
        check(InputValidators.lowerCaseValidator()::isValid, "Ab" to true, "AB" to false)
        check(InputValidators.digitRule()::isValid, "a1" to true, "ab" to false)
        // White space is not a special character.
        check(InputValidators.specialRule()::isValid, "a#" to true, "a b" to false)
    }

    @Test
    fun namesAreLettersJoinedByPunctuation() = check(
        InputValidators.nameValidator()::isValid,
        "Mary-Jane O'Neil" to true,
        "R2D2" to false,
    )
}
