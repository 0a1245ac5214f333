// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_training_prep: one property per view that TrainingPrepFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_training_prep

import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

val Fragment.trainingPrepToolbar: MaterialToolbar get() = requireView().findViewById(R.id.trainingPrepToolbar)
val Fragment.trainingPrepOkButton: MaterialButton get() = requireView().findViewById(R.id.trainingPrepOkButton)
