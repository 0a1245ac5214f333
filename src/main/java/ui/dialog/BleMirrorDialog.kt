/*
 * Shows a bottom sheet that asks whether the user has a BLE mirror. The layout is inflated at
 * construction, and onCreate wires the close, yes, no and info handlers. Yes and no both dismiss
 * the sheet before forwarding to buttonListener. The info text opens a ConnectDialog fragment that
 * reports back through this class: its primary action counts as a yes, and its secondary action
 * only closes that fragment.
 */
package ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.dialog.ConnectDialog
import app.dialog.PrimaryActionListener
import app.dialog.SecondaryActionListener
import com.dortefen.homelink.connect.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.dortefen.homelink.connect.R.id as ViewIds
import resources.StringResources

class BleMirrorDialog(
  context: Context,
  private val fragmentManager: FragmentManager,
  private val buttonListener: BleMirrorButtonListener
) : BottomSheetDialog(context),
  PrimaryActionListener, SecondaryActionListener {

  /**
   * Keeps the last info dialog so a tap while it is visible opens no duplicate, and so
   * onSecondaryAction can dismiss it.
   */
  private var infoDialog: ConnectDialog? = null

  private val dialogTag = "TRAINING_DO_I_HAVE_A_BLE_MIRROR_DIALOG_TAG"

  init {
    val inflater =
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    setContentView(inflater.inflate(R.layout.bottom_sheet_ble_mirror, null))
  }

  private fun expandSheet(di: DialogInterface) {
    val parent =
      findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
    parent?.let {
      // Peek height is set to the sheet's own height, so the whole sheet shows instead of a
      // partial peek. The grandparent is then asked to lay out again so the change applies.
      behavior.peekHeight = it.height
      it.parent.parent.requestLayout()
    }
  }

  private fun onCloseClicked(view: View) {
    dismiss()
  }

  private fun onYesClicked(view: View) {
    dismiss()
    buttonListener.onYesClicked(view)
  }

  private fun onNoClicked(view: View) {
    dismiss()
    buttonListener.onNoClicked(view)
  }

  private fun openInfoDialog(view: View) {
    // This is true when infoDialog is null, or when it exists but is not visible, so it opens only
    // if none is showing.
    if (infoDialog?.isVisible != true) {
      infoDialog =
        ConnectDialog().also {
          it.title = StringResources.instance.getString(R.string.do_i_have_a_bluetooth)
          it.message = StringResources.instance.getString(R.string.if_you_see_this_runic)
          it.secondaryIconRes = R.drawable.ble_mirror_symbol
          it.primaryText = StringResources.instance.getString(R.string.setup_mirror)
          // This sheet handles both buttons of the info dialog itself.
          it.primaryListener = this
          it.secondaryText = StringResources.instance.getString(R.string.exit)
          it.secondaryListener = this
          it.showDoNotShowAgain = false
        }
      infoDialog?.show(
        fragmentManager, dialogTag
      )
    }
  }

  /**
   * Choosing setup in the info dialog closes this sheet and reports a yes, passing the yes button
   * as the view. The !! throws if that id is not in the layout.
   */
  override fun onPrimaryAction(modal: DialogFragment, bundle: Bundle) {
    dismiss()
    findViewById<MaterialButton>(ViewIds.trainingDoYouHaveBleMirrorYesButton)!!.let {
      buttonListener.onYesClicked(it)
    }
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    setOnShowListener { expandSheet(it) }
    // The listeners are attached in onCreate, after the inflated content is in place. Each !!
    // throws if its id is missing from the layout.
    findViewById<ImageView>(ViewIds.trainingDoYouHaveBleMirrorCloseImageView)!!.setOnClickListener { onCloseClicked(it) }
    findViewById<MaterialButton>(ViewIds.trainingDoYouHaveBleMirrorYesButton)!!.setOnClickListener { onYesClicked(it) }
    findViewById<MaterialButton>(ViewIds.trainingDoYouHaveBleMirrorNoButton)!!.setOnClickListener { onNoClicked(it) }
    findViewById<TextView>(ViewIds.trainingDoYouHaveBleMirrorOpenDialogTextView)!!.setOnClickListener { openInfoDialog(it) }
  }

  override fun onSecondaryAction(modal: DialogFragment, bundle: Bundle) {
    // Exit closes only the info dialog, and this sheet stays open.
    infoDialog?.dismiss()
  }
}
