// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_compass_diagnostics: one property per view that CompassDiagnosticsFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_compass_diagnostics

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Each property looks up its view of the fragment_compass_diagnostics layout by id on every read,
 * uncached. While the fragment has no view it throws IllegalStateException, where the synthetic
 * lookup gave null.
 */
val Fragment.compassDiagnosticsToolbar: MaterialToolbar get() = requireView().findViewById(R.id.compassDiagnosticsToolbar)
val Fragment.compassDisplayStateTextView: TextView get() = requireView().findViewById(R.id.compassDisplayStateTextView)
val Fragment.compassDisplayOnOffSwitch: SwitchMaterial get() = requireView().findViewById(R.id.compassDisplayOnOffSwitch)
val Fragment.compassDisplayStatePersistenceTextView: TextView get() = requireView().findViewById(R.id.compassDisplayStatePersistenceTextView)
val Fragment.compassDisplayStatePersistenceOnOffSwitch: SwitchMaterial get() = requireView().findViewById(R.id.compassDisplayStatePersistenceOnOffSwitch)
val Fragment.compassHeadingTextView: TextView get() = requireView().findViewById(R.id.compassHeadingTextView)
val Fragment.compassZoneTextView: TextView get() = requireView().findViewById(R.id.compassZoneTextView)
val Fragment.compassZoneTextInputEditText: TextInputEditText get() = requireView().findViewById(R.id.compassZoneTextInputEditText)
val Fragment.compassZoneTextInputLayout: TextInputLayout get() = requireView().findViewById(R.id.compassZoneTextInputLayout)
val Fragment.compassZoneWriteCardView: MaterialCardView get() = requireView().findViewById(R.id.compassZoneWriteCardView)
val Fragment.compassDecalibrateCardView: MaterialCardView get() = requireView().findViewById(R.id.compassDecalibrateCardView)
