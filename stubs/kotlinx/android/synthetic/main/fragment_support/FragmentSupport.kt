// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_support: one property per view that SupportFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_support

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar

val Fragment.supportToolbar: MaterialToolbar get() = requireView().findViewById(R.id.supportToolbar)
val Fragment.whatDoTheMirrorIconsMeanTextView: TextView get() = requireView().findViewById(R.id.whatDoTheMirrorIconsMeanTextView)
val Fragment.faqTextView: TextView get() = requireView().findViewById(R.id.faqTextView)
val Fragment.contactSupportTextView: TextView get() = requireView().findViewById(R.id.contactSupportTextView)
val Fragment.termsTextView: TextView get() = requireView().findViewById(R.id.termsTextView)
val Fragment.licensesTextView: TextView get() = requireView().findViewById(R.id.licensesTextView)
val Fragment.versionTextView: TextView get() = requireView().findViewById(R.id.versionTextView)
