// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_training_garage: one property per view that TrainingGarageFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_training_garage

import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

val Fragment.trainingGarageToolbar: MaterialToolbar get() = requireView().findViewById(R.id.trainingGarageToolbar)
val Fragment.trainingGarageOkGarageIsStoppedButton: MaterialButton get() = requireView().findViewById(R.id.trainingGarageOkGarageIsStoppedButton)
