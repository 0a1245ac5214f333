package jobs

import app.devices.AppPreferences
import com.amplifyframework.analytics.AnalyticsProperties
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.microsoft.appcenter.AppCenter
import diagnostics.ExceptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Telemetry starts App Center as the app starts; what the app logs reaches it and Amplify
 * Analytics; a crash is reported by the app's hook and handed on to the handler that came before it.
 */
@RunWith(RobolectricTestRunner::class)
class TelemetryJobTest {
    companion object {
        private val handedOn = mutableListOf<Throwable>()

        @BeforeClass @JvmStatic fun servers() {
            App.servers()
            // The platform's crash handler, in place before the app starts.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        }
    }

    @Test fun reports() {
        assertTrue(AppCenter.isConfigured())
        App.watchAppCenter()
        App.start()
        App.appCenterEvent("AppForeground")
        // Amplify Analytics is given the app's id, which every later event carries.
        val global = AWSPinpointAnalyticsPlugin.records().last { it.call == "registerGlobalProperties" }.value as AnalyticsProperties
        assertEquals(mapOf("uuid" to AppPreferences.getOrCreateAppUuid()), global.properties)

        val crash = IllegalStateException("boom")
        Thread { throw crash }.apply { start(); join() }
        assertTrue(ExceptionState.isUnhandled)
        assertEquals(listOf(crash), handedOn)
        assertTrue(App.appCenterEvent("UnhandledExceptionLog")["type"]!!.endsWith(" IllegalStateException"))

        // A throwable without stack frames (as the JVM's fast-thrown exceptions come) is reported and handed on too.
        val bare = NullPointerException().apply { stackTrace = emptyArray() }
        Thread { throw bare }.apply { start(); join() }
        assertEquals(listOf(crash, bare), handedOn)
    }
}
