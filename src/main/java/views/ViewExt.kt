/*
 * Inflates a layout with this ViewGroup as parent, attaching it only when asked.
 */
package views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun ViewGroup.inflateLayout(@LayoutRes layoutRes: Int, attachToRoot: Boolean) : View{
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
