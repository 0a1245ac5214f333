/*
 * Models a button that Gson parses from snake_case JSON keys, and a mutable draft form of it, New,
 * which Android components can pass between them as a Parcelable, like the button itself. A draft
 * either takes a default localized name or copies its fields from an existing button through
 * fromButton.
 */
package com.dortefen.homelink.connect.model.nimbus

import android.os.Parcelable
import com.dortefen.homelink.connect.R
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import resources.StringResources

@Parcelize
data class Button(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: Type?,
    @SerializedName("index")
    var index: Int,
    @SerializedName("exposed_to_cloud")
    val exposedToCloud: Boolean,
    @SerializedName("name")
    val name: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("device_id")
    val deviceId: String
) : Parcelable {

    enum class Type(val value: String) {
        @SerializedName("softbutton")
        SoftButton("softbutton"),

        @SerializedName("homelink")
        HomeLink("homelink")
    }

    @Parcelize
    data class New(
        var type: Type?,
        var index: Int,
        var name: String =
                StringResources.instance.getString(R.string.button_setup_default_button_name)
    ) : Parcelable {
        companion object {
            /**
             * Copies only the type, index and name, so the id, icon, device id and cloud flag are
             * left behind.
             */
            fun fromButton(b: Button) =
                    New(b.type, b.index, b.name)
        }
    }

}
