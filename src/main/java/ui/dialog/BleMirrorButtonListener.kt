/*
 * Receives the user's yes or no answer from the mirror prompt, along with a button view.
 */
package ui.dialog

import android.view.View

interface BleMirrorButtonListener {

  fun onYesClicked(view: View)
  fun onNoClicked(view: View)
}
