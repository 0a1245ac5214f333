// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_training_help: one property per view that TrainingHelpFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_training_help

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

val Fragment.trainingHelpToolbar: MaterialToolbar get() = requireView().findViewById(R.id.trainingHelpToolbar)
val Fragment.trainingHelpDModeTextView: TextView get() = requireView().findViewById(R.id.trainingHelpDModeTextView)
val Fragment.trainingHelpVisitHomeLinkSiteTextView: TextView get() = requireView().findViewById(R.id.trainingHelpVisitHomeLinkSiteTextView)
val Fragment.trainingHelpCallSupportTextView: TextView get() = requireView().findViewById(R.id.trainingHelpCallSupportTextView)
val Fragment.trainingHelpTryAgainButton: MaterialButton get() = requireView().findViewById(R.id.trainingHelpTryAgainButton)
val Fragment.trainingHelpExitTrainingButton: MaterialButton get() = requireView().findViewById(R.id.trainingHelpExitTrainingButton)
