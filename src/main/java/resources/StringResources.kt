/*
 * Reads string resources from the application instance, as plain text, as a SpannableString or
 * formatted with one argument. string and the one-argument getString both return plain text, while
 * the two-argument getString delegates to getFormattedString.
 */
package resources

import android.text.SpannableString
import com.dortefen.homelink.connect.HomeLinkConnectApp

object StringResources {
    val instance get() = this

    fun string(resource: Int) : String = getString(resource)

    fun getString(resource: Int, param: Any) : String = getFormattedString(resource, param)

    fun getSpannable(resource: Int) : SpannableString {
        return SpannableString(HomeLinkConnectApp.instance.resources.getString(resource))

    }

    fun getString(resource: Int) : String {
        return HomeLinkConnectApp.instance.resources.getString(resource)
    }

    fun getFormattedString(resource: Int, param: Any) : String {
        // param fills the resource's format specifiers, e.g. a string with %1$s and param 5 yields
        // the text with 5 in that place.
        return HomeLinkConnectApp.instance.resources.getString(resource, param)
    }

}
