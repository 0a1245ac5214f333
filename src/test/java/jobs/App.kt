package jobs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.dortefen.homelink.connect.R
import com.dortefen.homelink.connect.view.activity.MainScreenNavHostActivity
import host.Host
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Drives the whole app under Robolectric for the job tests (one job test class = one JVM, since
 * the app's singletons outlive a test's Application): the local servers, the launcher activity,
 * time passing, and what a user sees and taps in every window (activity, dialogs, bottom sheets).
 */
object App {
    lateinit var activity: MainScreenNavHostActivity

    /** Starts the local servers; call from a @BeforeClass, before the Application is created. */
    fun servers() = Host.startServers()

    fun start(): MainScreenNavHostActivity {
        activity = Robolectric.buildActivity(MainScreenNavHostActivity::class.java).setup().get()
        settle()
        return activity
    }

    /** Lets [seconds] pass on the main looper while background work (network, sign-in) lands. */
    fun settle(seconds: Double = 1.5) {
        repeat((seconds * 20).toInt()) {
            AWSCognitoAuthPlugin.awaitIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(15)
        }
    }

    val nav: NavController get() = activity.findNavController(R.id.mainScreenNavHostFragment)

    /** The id name of the current destination, e.g. "signInFragment". */
    val screen: String get() = activity.resources.getResourceEntryName(nav.currentDestination!!.id)

    /** The root views of every window shown, the newest last. */
    private fun roots(): List<View> =
        ReflectionHelpers.getField<List<View>>(ReflectionHelpers.callStaticMethod<Any>(
            Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews").filter { it.isShown }

    private fun views(view: View): List<View> =
        if (view is ViewGroup && view.isShown) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else if (view.isShown) listOf(view) else emptyList()

    /** Every text shown in every window. */
    fun texts(): List<String> = roots().flatMap { views(it) }.filterIsInstance<TextView>()
        .mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }

    fun shows(text: String) = texts().any { it.contains(text, ignoreCase = true) }

    fun assertShows(text: String) = assertTrue("\"$text\" not in ${texts()}", shows(text))

    /** Taps the shown view with this text (newest window first). */
    fun tap(text: String) {
        val view = roots().reversed().flatMap { views(it) }.filterIsInstance<TextView>()
            .firstOrNull { it.text?.toString().equals(text, ignoreCase = true) }
            ?: throw AssertionError("No view \"$text\" in ${texts()}")
        click(view)
    }

    /** Taps the shown view with this id (newest window first). */
    fun tap(id: Int) = click(find(id))

    private fun click(view: View) {
        var target: View? = view
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        (target ?: view).performClick()
        settle()
    }

    fun <T : View> find(id: Int): T = roots().reversed().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf(View::isShown) }
        ?: throw AssertionError("No view ${activity.resources.getResourceEntryName(id)} shown")

    fun type(id: Int, text: String) = find<EditText>(id).setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** A confirmed account in the sign-in stand-in, made as the app's sign-up and confirm would. */
    fun account(email: String, password: String, first: String = "Alex", last: String = "Doe") {
        val done = CountDownLatch(1)
        val options = AuthSignUpOptions.builder().userAttributes(listOf(
            AuthUserAttribute(AuthUserAttributeKey.email(), email),
            AuthUserAttribute(AuthUserAttributeKey.givenName(), first),
            AuthUserAttribute(AuthUserAttributeKey.familyName(), last)
        )).build()
        Amplify.Auth.signUp(email, password, options, {
            Amplify.Auth.confirmSignUp(email, AWSCognitoAuthPlugin.lastCode(email)!!, { done.countDown() }, { throw it })
        }, { throw it })
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }
}
