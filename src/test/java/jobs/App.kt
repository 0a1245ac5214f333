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
            awaitBackground()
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
        ?: throw AssertionError("No view ${activity.resources.getResourceEntryName(id)} shown on ${runCatching { screen }.getOrNull()}: ${texts()}")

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

    /** The app's record of [mirror] as an earlier pairing left it: its association named [name], the last mirror connected. */
    fun paired(mirror: host.Mirror, name: String) {
        resources.DeviceUtils.saveAssociatedDevice(com.dortefen.homelink.connect.model.app.AssociatedDeviceItem(name, mirror.address,
            mirror.model, mirror.name, mirror.firmware, mirror.hardware, mirror.serialNumber, mirror.manufacturer))
        app.devices.AppPreferences.lastConnectedMirrorDeviceAddress = mirror.address
    }

    /** Opens the activity the app started last (e.g. a deep link's PendingIntent) as Android would: its new task replaces this one. */
    fun follow() {
        val intent = shadowOf(activity.application).nextStartedActivity ?: throw AssertionError("No activity was started")
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        listOf(instrumentation::callActivityOnPause, instrumentation::callActivityOnStop, instrumentation::callActivityOnDestroy).forEach { it(activity) }
        activity = Robolectric.buildActivity(MainScreenNavHostActivity::class.java, intent).setup().get()
        settle()
    }

    /** A confirmed account signed in through the app's AuthManager, as its sign-in screen leaves it (token stored). */
    fun signedIn(email: String, password: String = "Secret-123", first: String = "Alex", last: String = "Doe") {
        // A device has an ANDROID_ID, which the session the app registers names; Robolectric's has none.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().contentResolver,
            android.provider.Settings.Secure.ANDROID_ID, "5f1e0c2a9b7d4e61")
        account(email, password, first, last)
        val done = CountDownLatch(1)
        app.devices.AuthManager.signIn(email, password, { done.countDown() }, { throw AssertionError(it) })
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    /** What a returning user's earlier runs left: the served terms accepted, the update screen and account setup seen. */
    fun returning() = with(app.devices.AppPreferences) {
        val served = com.google.gson.JsonParser.parseString(java.io.File(System.getProperty("homelink.stubs", "stubs"),
            "server/tos-privacy-dates.json").readText()).asJsonObject
        setTermsAccepted(true)
        termsLastRev = org.joda.time.DateTime.parse(served["terms_current_revision"].asString)
        privacyLastRev = org.joda.time.DateTime.parse(served["privacy_current_revision"].asString)
        setShowHomelinkUpdate(true)
        isAccountCreationCompleted = true
    }

    /** The user closes the app's screen and opens it again from the launcher (the process lives on). */
    fun relaunch(): MainScreenNavHostActivity {
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        listOf(instrumentation::callActivityOnPause, instrumentation::callActivityOnStop, instrumentation::callActivityOnDestroy).forEach { it(activity) }
        return start()
    }

    /** Opens the main screen's drawer, then taps the item with the title [item] if one is given. */
    fun drawer(item: Int? = null) {
        find<androidx.drawerlayout.widget.DrawerLayout>(R.id.mainScreenDrawerLayout).openDrawer(androidx.core.view.GravityCompat.START, false)
        settle()
        item?.let { tap(activity.getString(it)) }
    }

    /**
     * Waits (a few seconds at most) until the app's own background threads are done with what the
     * last looper run gave them: the BLE service's deliveries to BleInMirrorUtils and the event
     * bus's ASYNC subscribers, which read HomeLinkState when they run. Virtual time then never
     * outruns them (a mirror's next notification cannot overwrite the state an event told of).
     */
    private fun awaitBackground() {
        com.dortefen.homelink.connect.ble.BluetoothLeService.getInstance()?.let {
            runCatching { ReflectionHelpers.getField<java.util.concurrent.ExecutorService>(it, "deliveries").submit {}.get(5, TimeUnit.SECONDS) }
        }
        // The app's HTTP calls still in flight (their answers are then posted to the main looper).
        listOf<() -> Any>({ api.NimbusApiClient.api }, { api.TermsApiClient.api }, { api.SurveyApiClient.api }).forEach { client ->
            val handler = java.lang.reflect.Proxy.getInvocationHandler(client())
            val retrofit = ReflectionHelpers.getField<retrofit2.Retrofit>(handler, "this$0")
            val dispatcher = (retrofit.callFactory() as okhttp3.OkHttpClient).dispatcher
            val end = System.nanoTime() + 20_000_000_000
            while (dispatcher.runningCallsCount() > 0 && System.nanoTime() < end) Thread.sleep(2)
        }
        val pool = ReflectionHelpers.callInstanceMethod<java.util.concurrent.ThreadPoolExecutor>(
            com.dortefen.homelink.connect.HomeLinkConnectApp.instance.bluetoothEventBus, "getExecutorService")
        val end = System.nanoTime() + 5_000_000_000
        var quiet = 0
        while (quiet < 2 && System.nanoTime() < end) {
            quiet = if (pool.taskCount == pool.completedTaskCount) quiet + 1 else 0
            Thread.sleep(2)
        }
    }

    /** A new user's account made from a fresh start through the update screen's "Create an Account" steps; ends on the code screen. */
    fun signUpInSteps(email: String, password: String, first: String = "Alex", last: String = "Doe") {
        androidId()
        start()
        tap(R.id.dortefenTermsAndPolicyAcceptButton)
        tap(R.id.createAccountButton)
        type(R.id.firstNameEditText, first); type(R.id.lastNameEditText, last); tap(R.id.newAccountNameButton)
        type(R.id.emailEditText, email); type(R.id.verifyEmailEditText, email); tap(R.id.newAccountEmailButton)
        type(R.id.passwordEditText, password); type(R.id.verifyPasswordEditText, password); tap(R.id.newAccountPasswordButton)
    }

    /** The ANDROID_ID a device has and Robolectric's lacks: the session the app registers on signing in names it. */
    fun androidId() = android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().contentResolver,
        android.provider.Settings.Secure.ANDROID_ID, "5f1e0c2a9b7d4e61")

    private val appCenterEvents = java.util.concurrent.CopyOnWriteArrayList<com.microsoft.appcenter.analytics.ingestion.models.EventLog>()

    /**
     * From now on notes the events the app's Telemetry hands App Center (the SDK as Telemetry starts it) as they enter
     * the SDK's channel; they stay there, since the SDK's ingestion host resolves to nothing here.
     */
    fun watchAppCenter() {
        val end = System.nanoTime() + 10_000_000_000
        var channel: com.microsoft.appcenter.channel.Channel? = null
        while (channel == null && System.nanoTime() < end) {
            channel = ReflectionHelpers.getField(com.microsoft.appcenter.AppCenter.getInstance(), "mChannel")
            if (channel == null) Thread.sleep(10)
        }
        channel!!.addListener(object : com.microsoft.appcenter.channel.AbstractChannelListener() {
            override fun onPreparingLog(log: com.microsoft.appcenter.ingestion.models.Log, groupName: String) {
                (log as? com.microsoft.appcenter.analytics.ingestion.models.EventLog)?.let(appCenterEvents::add)
            }
        })
    }

    /** The properties of the last App Center event named [name] (waits a few seconds for the SDK's thread). */
    fun appCenterEvent(name: String): Map<String, String> {
        val end = System.nanoTime() + 5_000_000_000
        while (System.nanoTime() < end) {
            appCenterEvents.lastOrNull { it.name == name }?.let { event ->
                return event.typedProperties.orEmpty().associate { it.name to (it as com.microsoft.appcenter.ingestion.models.properties.StringTypedProperty).value }
            }
            Thread.sleep(10)
        }
        throw AssertionError("No App Center event \"$name\" in ${appCenterEvents.map { it.name }}")
    }

    /** Puts the app's window in touch mode, as on a phone used by touch: a cleared focus is not handed to the next field there. Robolectric starts outside it. */
    fun touchMode() {
        ReflectionHelpers.callInstanceMethod<Any>(activity.window.decorView.parent, "ensureTouchModeLocally",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    }

    /**
     * A slow network for the client of [api] (e.g. api.TermsApiClient.api): its requests wait until [gate] opens, 30 s at
     * most. The flag it gives turns true when a request waited the full 30 s.
     */
    fun slow(api: Any, gate: CountDownLatch): java.util.concurrent.atomic.AtomicBoolean {
        val client = ReflectionHelpers.getField<retrofit2.Retrofit>(java.lang.reflect.Proxy.getInvocationHandler(api), "this$0")
            .callFactory() as okhttp3.OkHttpClient
        val waitedOut = java.util.concurrent.atomic.AtomicBoolean()
        ReflectionHelpers.setField(client, "interceptors", client.interceptors + okhttp3.Interceptor { chain ->
            if (!gate.await(30, TimeUnit.SECONDS)) waitedOut.set(true)
            chain.proceed(chain.request())
        })
        return waitedOut
    }

    /** The screen turns: the activity is saved and destroyed, and made again from its saved state. */
    fun turn() {
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        val state = android.os.Bundle()
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnStop(activity)
        instrumentation.callActivityOnSaveInstanceState(activity, state)
        instrumentation.callActivityOnDestroy(activity)
        activity = Robolectric.buildActivity(MainScreenNavHostActivity::class.java, activity.intent).setup(state).get()
        settle()
    }

    /** Navigates at once, before a pending answer for the screen left comes. */
    fun navigateNow(go: NavController.() -> Unit) {
        nav.go()
        activity.supportFragmentManager.findFragmentById(R.id.mainScreenNavHostFragment)!!.childFragmentManager.executePendingTransactions()
    }

    /** Pulls the swipe-refresh layout with this id, as a user's swipe down does. */
    fun pullToRefresh(id: Int) =
        ReflectionHelpers.getField<androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener>(find(id), "mListener").onRefresh()
}
