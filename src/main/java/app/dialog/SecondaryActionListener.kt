/*
 * Callback for the secondary card, given the dialog and result bundle.
 */
package app.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.io.Serializable

interface SecondaryActionListener : Serializable {

    fun onSecondaryAction(fragment: DialogFragment, bundle: Bundle)
}
