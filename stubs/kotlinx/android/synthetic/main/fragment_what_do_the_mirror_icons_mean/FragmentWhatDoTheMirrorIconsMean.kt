// Stands in for the removed Kotlin Android Extensions synthetic properties of layout
// fragment_what_do_the_mirror_icons_mean: one property per view that WhatDoTheMirrorIconsMeanFragment reads, looked up by id
// in the fragment's view.
package kotlinx.android.synthetic.main.fragment_what_do_the_mirror_icons_mean

import androidx.fragment.app.Fragment
import com.dortefen.homelink.connect.R
import com.google.android.material.appbar.MaterialToolbar

val Fragment.whatDoTheMirrorIconsMeanToolbar: MaterialToolbar get() = requireView().findViewById(R.id.whatDoTheMirrorIconsMeanToolbar)
