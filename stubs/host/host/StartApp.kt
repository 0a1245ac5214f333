/*
 * The app's start under Robolectric, its host (the README's start command): creates
 * HomeLinkConnectApp, launches MainScreenNavHostActivity, runs the main looper a while, prints the
 * screens shown (the main screen first, then where it routes the user), the texts on the last one
 * and writes target/screen.png. `-Dscreen=<destination id>` opens that screen
 * first (e.g. signInFragment).
 */
package host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic
        fun servers() = Host.startServers()
    }

    private fun run(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainScreenNavHostActivity::class.java).create()
        val activity = controller.get()
        // The screens in the order shown: the main screen first, then wherever it routes the user.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f.parentFragment is NavHostFragment) println("Shown: " + f.javaClass.simpleName)
            }
        }, true)
        controller.start().postCreate(null).resume().visible()
        run(3)
        System.getProperty("screen")?.takeIf { it.isNotEmpty() }?.let { name ->
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            activity.findNavController(R.id.mainScreenNavHostFragment).navigate(id)
            run(3)
        }
        val root = activity.window.decorView
        val destination = activity.findNavController(R.id.mainScreenNavHostFragment).currentDestination
        println("Screen: " + destination?.let { activity.resources.getResourceEntryName(it.id) })
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${png.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }
}
