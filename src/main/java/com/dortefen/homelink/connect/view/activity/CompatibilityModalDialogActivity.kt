/*
 * Shows a non-cancelable confirm dialog saying the app must be updated. On confirm, it sends the
 * user to the app's store listing and ends the process. The activity is its own dialog listener.
 * The negative button does nothing, so confirming is the only way the dialog leads anywhere.
 */
package com.dortefen.homelink.connect.view.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.dortefen.homelink.connect.R
import app.dialog.ConfirmDialogFragment
import resources.StringResources

class CompatibilityModalDialogActivity : DismissibleActivity(), ConfirmDialogFragment.DialogListener {

  companion object CompatibilityActivityCompanion

  override fun onPositiveClicked(dialog: DialogFragment) {
    val appPackageName = "com.dortefen.homelink.connect"
    try {
      // Tries the Play Store app first, with a market URI bound to its package. If no activity can
      // take that intent, the catch opens the same listing over https in any handler.
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.setPackage("com.android.vending")
      startActivity(intent)
    } catch (anfe: ActivityNotFoundException) {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName"))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      startActivity(intent)
    }
    // Closes every activity of this task, and then System.exit ends the process, so no code after
    // this point runs.
    finishAffinity()
    System.exit(0)
  }

  override fun onNegativeClicked(dialog: DialogFragment) { }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    ConfirmDialogFragment.Factory.newInstance(
      StringResources.getString(R.string.app_must_be_updated_title),
      StringResources.getString(R.string.app_must_be_updated_message),
      cancelable = false,
      listener = this,
    ).show(supportFragmentManager, "COMPATIBILITY_MODAL_DIALOG_TAG")
  }
}
