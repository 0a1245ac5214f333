/*
 * Resolves color resource IDs to color ints through ContextCompat using the application instance;
 * color and getColor perform the same lookup.
 */
package resources

import androidx.core.content.ContextCompat
import com.dortefen.homelink.connect.HomeLinkConnectApp

object ColorHelper {
    val instance get() = this

    fun color(resource: Int): Int = getColor(resource)

    fun getColor(resource: Int): Int {
        return ContextCompat.getColor(HomeLinkConnectApp.instance, resource)
    }
}
