// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_terms_of_use_and_privacy_policy: one property per view that TermsOfUseAndPrivacyPolicyFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_terms_of_use_and_privacy_policy

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar

val Fragment.homeLinkTermsOfServiceLayout: ConstraintLayout get() = requireView().findViewById(R.id.homeLinkTermsOfServiceLayout)
val Fragment.homeLinkPrivacyPolicyLayout: ConstraintLayout get() = requireView().findViewById(R.id.homeLinkPrivacyPolicyLayout)
val Fragment.termsOfUseAndPrivacyPolicyToolbar: MaterialToolbar get() = requireView().findViewById(R.id.termsOfUseAndPrivacyPolicyToolbar)
