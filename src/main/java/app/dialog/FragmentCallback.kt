package app.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.io.Serializable

/**
 * Callback that receives a dialog fragment together with a bundle.
 */
interface FragmentCallback : Serializable {
    /**
     * @param fragment a dialog fragment instance
     * @param savedState the saved state bundle
     */
    fun onFragmentReady(fragment: DialogFragment, savedState: Bundle)
}
