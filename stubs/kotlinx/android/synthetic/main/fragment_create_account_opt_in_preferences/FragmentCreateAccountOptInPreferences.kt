// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_create_account_opt_in_preferences: one property per view that CreateAccountOptInPreferencesFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_create_account_opt_in_preferences

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox

val Fragment.optInPreferencesDoneButton: MaterialButton get() = requireView().findViewById(R.id.optInPreferencesDoneButton)
/** Null once the fragment has no view, as the synthetic lookup was. */
val Fragment.optInPreferencesConstraintLayout: ConstraintLayout? get() = view?.findViewById(R.id.optInPreferencesConstraintLayout)
val Fragment.optInPreferencesEmailsCheckBox: MaterialCheckBox get() = requireView().findViewById(R.id.optInPreferencesEmailsCheckBox)
