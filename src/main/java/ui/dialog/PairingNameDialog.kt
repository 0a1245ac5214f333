/*
 * Shows a bottom sheet for naming a device. Its layout is inflated at construction. onCreate
 * disables save, attaches the click handlers and registers the sheet as the name field's
 * TextWatcher, so save is enabled only while the field holds text. When shown, the sheet expands
 * to full height. Save dismisses the sheet and passes the text to saveNameListener. Clear empties
 * the field, and the watcher then disables save again.
 */
package ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.dortefen.homelink.connect.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.dortefen.homelink.connect.R.id as ViewIds

class PairingNameDialog(
  context: Context,
  private val fragmentManager: FragmentManager,
  private val saveNameListener: SaveNameListener
) : BottomSheetDialog(context),
  TextWatcher {

    private val logTag = "DevicePairingNameBottomSheetDialog"

    init {
      val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      setContentView(inflater.inflate(R.layout.bottom_sheet_pairing_name, null))
    }

    private fun disableSaveButton() {
      findViewById<MaterialButton>(ViewIds.saveNameButton)!!.run {
        isEnabled = false
        // The button is dimmed to half opacity so its disabled state is visible.
        alpha = 0.5f
      }
    }

    private fun enableSaveButton() {
      findViewById<MaterialButton>(ViewIds.saveNameButton)!!.run {
        isEnabled = true
        alpha = 1f
      }
    }

    private fun expandSheet(di: DialogInterface) {
      // The cast expects the show listener to receive this BottomSheetDialog; any other
      // DialogInterface would throw ClassCastException.
      val parent =
        (di as BottomSheetDialog).findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
      if (parent != null) {
        val behavior = BottomSheetBehavior.from(parent)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Because the sheet starts expanded and cannot be hidden, a downward swipe cannot collapse
        // it out of view. The peek height and the MATCH_PARENT height keep it filling its parent,
        // and requestLayout on the grandparent applies the new size.
        behavior.isHideable = false
        behavior.peekHeight = parent.height
        parent.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        parent.parent.parent.requestLayout()
      } else {
        Log.e(logTag, "Could not find parent layout")
      }
    }

    private fun onSaveClicked(view: View) {
      dismiss()
      // The text is passed as typed, without trimming. A field holding only "  " enables save and
      // sends "  ".
      saveNameListener.onSaveName(findViewById<TextInputEditText>(ViewIds.deviceNameEditText)!!.text.toString())
    }

    private fun onClearClicked(view: View) {
      findViewById<TextInputEditText>(ViewIds.deviceNameEditText)!!.text?.clear()
    }

    override fun afterTextChanged(editable: Editable?) {
      when {
        // Typing "a" enables save, and deleting that character leaves a length of 0, which
        // disables it again.
        editable == null || editable.isEmpty() -> disableSaveButton()
        else -> enableSaveButton()
      }
    }

    /**
     * TextWatcher requires this method and onTextChanged, but only afterTextChanged does any work.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onCreate(bundle: Bundle?) {
      super.onCreate(bundle)
      setOnShowListener { expandSheet(it) }
      // Save starts disabled because the watcher reacts only to later edits of the field.
      disableSaveButton()
      findViewById<MaterialButton>(ViewIds.saveNameButton)!!.setOnClickListener { onSaveClicked(it) }
      findViewById<ImageView>(ViewIds.clearName)!!.setOnClickListener { onClearClicked(it) }
      findViewById<TextInputEditText>(ViewIds.deviceNameEditText)!!.addTextChangedListener(this)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
  }
