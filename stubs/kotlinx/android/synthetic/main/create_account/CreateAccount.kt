// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// create_account: one property per view that CreateAccountFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.create_account

import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Each property looks up its view of the create_account layout by id in requireView() on every
 * read, with no cache. Reading one before onCreateView or after onDestroyView therefore throws
 * IllegalStateException, unlike the Kotlin Android Extensions lookup, which cached views per
 * fragment and gave null there.
 */
val Fragment.createAccountToolbar: MaterialToolbar get() = requireView().findViewById(R.id.createAccountToolbar)
val Fragment.createAccountScrollView: ScrollView get() = requireView().findViewById(R.id.createAccountScrollView)
val Fragment.signInButton: MaterialButton get() = requireView().findViewById(R.id.signInButton)
val Fragment.saveButton: MaterialButton get() = requireView().findViewById(R.id.saveButton)
val Fragment.firstNameEditText: TextInputEditText get() = requireView().findViewById(R.id.firstNameEditText)
val Fragment.firstNameTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.firstNameTextInputLayout)
val Fragment.lastNameEditText: TextInputEditText get() = requireView().findViewById(R.id.lastNameEditText)
val Fragment.lastNameTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.lastNameTextInputLayout)
val Fragment.emailEditText: TextInputEditText get() = requireView().findViewById(R.id.emailEditText)
val Fragment.emailTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.emailTextInputLayout)
val Fragment.verifyEmailEditText: TextInputEditText get() = requireView().findViewById(R.id.verifyEmailEditText)
val Fragment.verifyEmailTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.verifyEmailTextInputLayout)
val Fragment.newPasswordEditText: TextInputEditText get() = requireView().findViewById(R.id.newPasswordEditText)
val Fragment.newPasswordTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.newPasswordTextInputLayout)
val Fragment.verifyNewPasswordEditText: TextInputEditText get() = requireView().findViewById(R.id.verifyNewPasswordEditText)
val Fragment.verifyNewPasswordTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.verifyNewPasswordTextInputLayout)
val Fragment.passwordRequirement1: TextView get() = requireView().findViewById(R.id.passwordRequirement1)
val Fragment.passwordRequirement2: TextView get() = requireView().findViewById(R.id.passwordRequirement2)
val Fragment.passwordRequirement3: TextView get() = requireView().findViewById(R.id.passwordRequirement3)
