// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_email_verification_change_email: one property per view that EmailVerificationChangeEmailFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_email_verification_change_email

import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

val Fragment.emailVerificationUpdateEmailToolbar: MaterialToolbar get() = requireView().findViewById(R.id.emailVerificationUpdateEmailToolbar)
val Fragment.emailVerificationChangeEmailRelativeLayout: RelativeLayout get() = requireView().findViewById(R.id.emailVerificationChangeEmailRelativeLayout)
val Fragment.emailEditText: TextInputEditText get() = requireView().findViewById(R.id.emailEditText)
val Fragment.emailTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.emailTextInputLayout)
val Fragment.updateEmailButton: MaterialButton get() = requireView().findViewById(R.id.updateEmailButton)
