/*
 * A base activity that also listens for dialog dismissals. A dismissal with a null dialog cancels
 * both countdown timers and clears dismissTime.
 */
package com.dortefen.homelink.connect.view.activity

import android.content.DialogInterface
import android.os.CountDownTimer
import base.BaseActivity

abstract class DismissibleActivity : BaseActivity(), DialogInterface.OnDismissListener {

  private var primaryTimer: CountDownTimer? = null
  private var secondaryTimer: CountDownTimer? = null
  private var dismissTime: Long? = null

  companion object DismissibleActivityCompanion

  override fun finish() {
    super.finish()
    releaseTimers()
  }

  private fun releaseTimers() = Unit

  // Timers are only reset when no dialog is passed
  override fun onDismiss(dialog: DialogInterface?) {
    // The let block yields Unit, which is non-null, so run executes only when dialog itself is
    // null.
    dialog?.let { Unit }
      ?: run {
        dismissTime = null
        primaryTimer?.cancel()
        secondaryTimer?.cancel()
      }
  }
}
