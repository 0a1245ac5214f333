/*
 * Application subclass that sets up process-wide state at startup. It publishes itself through a
 * static instance and installs a crash handler that records telemetry before passing the crash on.
 * It then initialises the app's singletons, configures Amplify auth and analytics for the build
 * flavor, and hooks up foreground and background tracking. Two public EventBus instances are
 * shared across the app, and the app listens on the account bus to log subscriber failures.
 */
package com.dortefen.homelink.connect

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.amplifyframework.AmplifyException
import com.amplifyframework.analytics.AnalyticsProperties
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import core.Core
import app.devices.AppPreferences
import app.devices.ButtonTriggerManager
import app.devices.CompatibilityChecker
import app.devices.ConnectDialogs
import app.devices.HomeLinkState
import app.devices.NotificationHelper
import app.devices.SessionState
import app.devices.Telemetry
import diagnostics.ExceptionState
import lifecycle.ActivityTracker
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.NoSubscriberEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.greenrobot.eventbus.ThreadMode

class HomeLinkConnectApp : Application(), ActivityTracker.Listener {
    /**
     * Built on first access, not while the application object is being constructed.
     */
    val core by lazy { Core(this) }
    enum class Environment(val value: String) {
        DEV("dev"),
        ALPHA("alpha"),
        BETA("beta"),
        EXTERNAL_TEST("externalTest"),
        PROD("prod")
    }

    var ready = false

    /**
     * instance is assigned in the constructor, before onCreate, so it is usable from then on;
     * reading it any earlier throws UninitializedPropertyAccessException. Every accessor returns
     * that same object.
     */
    companion object {
        lateinit var instance: HomeLinkConnectApp
            private set
        val app get() = instance
        val context get() = instance
        @JvmName("getInstanceAlias") fun getInstance() = instance
        fun getAppContext() = instance
    }

    private val logTag = HomeLinkConnectApp::class.java.simpleName
    init {
        HomeLinkConnectApp.instance = this
    }

    private val activityTracker = ActivityTracker(this)
    private var isForeground = false
    /**
     * Reruns the deprecation and compatibility checks on each move to the foreground, then logs an
     * event with no properties.
     */
    override fun onEnterForeground() {
        isForeground = true
        // Force deprecation check on foreground enter
        CompatibilityChecker.forceDeprecationCheck()
        CompatibilityChecker.checkCompatibility()
        Telemetry.logEvent("AppForeground", null)
    }

    override fun onEnterBackground() {
        isForeground = false
    }

    //region EventBus
    val bluetoothEventBus: EventBus = EventBus.builder()
        .logNoSubscriberMessages(true)
        .sendNoSubscriberEvent(false)
        .build()
    /**
     * With sendNoSubscriberEvent(false), these buses never post NoSubscriberEvent; an event that
     * has no subscriber is only logged.
     */
    val accountEventBus: EventBus = EventBus.builder()
        .logNoSubscriberMessages(true)
        .sendNoSubscriberEvent(false)
        .build()

    private val tertiaryConfig: EventBus = EventBus.builder()
        .logNoSubscriberMessages(true)
        .sendNoSubscriberEvent(false)
        .build()
    //endregion

    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null
    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()
        CompatibilityChecker.forceDeprecationCheck()
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The wrapper flags ExceptionState and logs an error report, then hands the exception to
        // the saved handler so the platform's usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(
            Thread.UncaughtExceptionHandler { thread, e ->
                Log.e(logTag, "Intercepted Unhandled Exception")
                ExceptionState.isUnhandled = true

                Telemetry.logEvent("UnhandledExceptionLog",
                    Telemetry.buildErrorReport(e)
                )
                defaultExceptionHandler?.uncaughtException(thread, e)
            }
        )

        initSingletons()

        try {
            val config: AmplifyConfiguration
            // Only the prod and beta flavors have their own configuration files; dev, alpha,
            // externalTest and any other flavor get the dev file.
            when {
                BuildConfig.FLAVOR == Environment.PROD.value -> {
                    config = AmplifyConfiguration.fromConfigFile(applicationContext, R.raw.amplifyconfiguration_prod)
                }
                BuildConfig.FLAVOR == Environment.BETA.value -> {
                    config = AmplifyConfiguration.fromConfigFile(applicationContext, R.raw.amplifyconfiguration_staging)
                }
                else -> {
                    config = AmplifyConfiguration.fromConfigFile(applicationContext, R.raw.amplifyconfiguration_dev)
                }
            }
            // Plugins have to be added before Amplify.configure is called.
            Amplify.addPlugin(AWSCognitoAuthPlugin())
            Amplify.addPlugin(AWSPinpointAnalyticsPlugin(this))
            Amplify.configure(config, applicationContext)

            Log.i("appTag", "Initialized Amplify")
        } catch (error: AmplifyException) {
            // Only AmplifyException is caught; startup continues without Amplify being configured.
            Log.e(logTag, "Could not initialize Amplify", error)
        }

        //Setting the global uuid to be a part of the Amplify analytics
        val uuid = AppPreferences.getOrCreateAppUuid()
        // When the uuid is null, no global analytics property is registered.
        uuid?.let {
            Amplify.Analytics.registerGlobalProperties(AnalyticsProperties.builder().add("uuid", it).build())
        }

        // The two onEvent handlers only receive events that are posted on accountEventBus.
        accountEventBus.register(this)

        val activityTracker = ActivityTracker(this)
        // The tracker has this app as its Listener and receives both activity lifecycle and
        // component callbacks.
        registerActivityLifecycleCallbacks(activityTracker)
        registerComponentCallbacks(activityTracker)
    }

    var currentActivity: FragmentActivity? = null

    /**
     * ASYNC delivers each event on an EventBus background thread, not on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: NoSubscriberEvent) {
        Log.d(logTag, "NoSubscriberEvent: Event: " + event.originalEvent.javaClass)
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEvent(event: SubscriberExceptionEvent) {
        Log.d(logTag, "SubscriberExceptionEvent: " + event.throwable.localizedMessage)

        // A null message is sent as an empty string, so the map holds only non-null values.
        Telemetry.logEvent("UnhandledExceptionLog", mapOf(
            "type" to event.throwable.javaClass.simpleName,
            "message" to (event.throwable.localizedMessage ?: ""),
            "location" to "HomeLinkConnectApp.onEvent(SubscriberExceptionEvent)"
        ))
    }

    /**
     * Starts all singletons first
     */
    private fun initSingletons() {
        // Naming each object forces its class initialisation, so their init blocks run in this
        // order, before the Amplify setup in onCreate.
        Telemetry
        AppPreferences
        CompatibilityChecker
        NotificationHelper
        HomeLinkState
        ConnectDialogs
        SessionState
        ButtonTriggerManager
      }

}
