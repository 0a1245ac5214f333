// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_dortefen_terms_and_policy: one property per view that DortefenTermsAndPolicyFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_dortefen_terms_and_policy

import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.button.MaterialButton

val Fragment.dortefenTermsAndPolicyTermsOfServiceButton: MaterialButton get() = requireView().findViewById(R.id.dortefenTermsAndPolicyTermsOfServiceButton)
val Fragment.dortefenTermsAndPolicyPrivacyPolicyButton: MaterialButton get() = requireView().findViewById(R.id.dortefenTermsAndPolicyPrivacyPolicyButton)
val Fragment.dortefenTermsAndPolicyAcceptButton: MaterialButton get() = requireView().findViewById(R.id.dortefenTermsAndPolicyAcceptButton)
