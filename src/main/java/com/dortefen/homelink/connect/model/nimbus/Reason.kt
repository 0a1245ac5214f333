/*
 * Lists the error kinds Gson recognises in an error's type field, each matched by its exact
 * serialized string, so UNAUTHORIZED must arrive in upper case.
 */
package com.dortefen.homelink.connect.model.nimbus

import com.google.gson.annotations.SerializedName

enum class Reason {
    @SerializedName("email_invalid")
    EmailInvalid,

    @SerializedName("account_verification")
    AccountVerification,

    @SerializedName("email_already_exists")
    EmailAlreadyExists,

    @SerializedName("email_does_not_exist")
    EmailDoesNotExist,

    @SerializedName("UNAUTHORIZED")
    Unauthorized
}
