/*
 * Builds a confirmation alert dialog whose title and message come from the fragment's arguments,
 * with a positive button and, only for cancelable fragments, a negative button. The Factory's
 * newInstance stores title and message in the arguments bundle, sets cancelability and attaches
 * the listener. Button clicks go through the companion's private handlers to that listener.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R
import java.io.Serializable
import resources.StringResources

class ConfirmDialogFragment : DialogFragment() {

    /**
     * Assigned only through the Factory's setListener; while null, button clicks reach no
     * callback.
     */
    private var listener: DialogListener? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // A missing arguments bundle or key gives an empty title or message instead of null.
        val title: String = arguments?.getString("TITLE") ?: ""
        val message: String = arguments?.getString("MESSAGE") ?: ""

        // Falls back to the application context when the fragment is not attached to an activity
        val builder = activity?.let { AlertDialog.Builder(it, R.style.DialogTheme) }
            ?: AlertDialog.Builder(HomeLinkConnectApp.instance, R.style.DialogTheme)
        builder.setTitle(title).setMessage(message)
        builder.setPositiveButton(StringResources.getString(R.string.modal_dialog_fragment_positive_button_text)) { dialog, id ->
            onPositiveButton(this, dialog, id)
        }

        // Read each time the dialog is built, so a non-cancelable fragment gets only the positive
        // button.
        if( this.isCancelable ) {
            builder.setNegativeButton(StringResources.getString(R.string.modal_dialog_fragment_negative_button_text)) { dialog, id ->
                onNegativeButton(this, dialog, id)
            }
        }
        return builder.create()
    }

    /**
     * Each callback receives the fragment whose button was clicked.
     */
    interface DialogListener : Serializable {
        fun onPositiveClicked(dialog: DialogFragment)
        fun onNegativeClicked(dialog: DialogFragment)
    }

    companion object Factory {
        /**
         * Create a new instance of the modal dialog fragment for use in the app
         * @param title title of the dialog
         * @param message the text message for the dialog body
         * @return a new instance of the modal dialog fragment
         */
        fun newInstance(title: String, message: String, cancelable: Boolean, listener: DialogListener): ConfirmDialogFragment {
            val fragment = ConfirmDialogFragment()
            val bundle = Bundle()
            bundle.putString("TITLE", title)
            bundle.putString("MESSAGE", message)
            fragment.arguments = bundle
            // Also controls, through DialogFragment, whether back presses and outside touches
            // dismiss the dialog, besides deciding whether onCreateDialog adds a negative button.
            fragment.isCancelable = cancelable
            setListener(fragment, listener)
            return fragment
        }

        private fun setListener(fragment: ConfirmDialogFragment, listener: DialogListener) {
            fragment.listener = listener
        }


        /**
         * Uses the safe call, so with no listener set the click has no effect here.
         */
        private fun onPositiveButton(fragment: ConfirmDialogFragment, dialog: DialogInterface, id: Int) {
            fragment.listener?.onPositiveClicked(fragment)
        }

        private fun onNegativeButton(fragment: ConfirmDialogFragment, dialog: DialogInterface, id: Int) {
            fragment.listener?.onNegativeClicked(fragment)
        }

    }
}
