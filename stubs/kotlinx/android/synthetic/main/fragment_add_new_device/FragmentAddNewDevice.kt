// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_add_new_device: one property per view that AddNewDeviceFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_add_new_device

import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

val Fragment.addNewDeviceInMirrorCardView: MaterialCardView get() = requireView().findViewById(R.id.addNewDeviceInMirrorCardView)
val Fragment.addNewDeviceToolbar: MaterialToolbar get() = requireView().findViewById(R.id.addNewDeviceToolbar)
