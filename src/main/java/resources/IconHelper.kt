/*
 * Loads drawables by resource ID with the application theme and maps icon names to resource IDs.
 * findIconResourceId scans the selectable_icon_resources typed array, obtained once when the
 * object is first used. It returns the first entry whose resource entry name equals the given
 * name, or ic_generic_device when none does.
 */
package resources

import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.dortefen.homelink.connect.R

object IconHelper {
    val instance get() = this

    private val selectableIcons: TypedArray =
        HomeLinkConnectApp.instance.resources.obtainTypedArray(R.array.selectable_icon_resources)

    fun getDrawable(resource: Int): Drawable {
        with(HomeLinkConnectApp) {
            return instance.resources.getDrawable(
                resource,
                instance.theme
            )
        }
    }

    fun findIconResourceId(name: String): Int {
        for (i in 0 until selectableIcons.length()) {
            // -1 marks slots that hold no resource; they are skipped.
            val resourceId = selectableIcons.getResourceId(i, -1)
            if (resourceId != -1 && HomeLinkConnectApp.instance.resources.getResourceEntryName(resourceId) == name)
                return resourceId
        }
        return R.drawable.ic_generic_device
    }
}
