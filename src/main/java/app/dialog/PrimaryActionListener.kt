package app.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.io.Serializable

/**
 * Callback that receives a dialog fragment together with a bundle.
 */
interface PrimaryActionListener : Serializable {
    /**
     * @param fragment a dialog fragment instance
     * @param bundle the check box state, when the dialog shows the check box
     */
    fun onPrimaryAction(fragment: DialogFragment, bundle: Bundle)
}
