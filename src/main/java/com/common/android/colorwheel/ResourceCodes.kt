package com.common.android.colorwheel

import androidx.annotation.StringRes
import com.dortefen.homelink.connect.R

/**
 * Resources the colour-wheel views refer to.
 */
object ResourceCodes {
    /**
     * The error text; its id is the message of the wheel's internal-state errors.
     */
    @StringRes
    val error: Int = R.string.error
}
