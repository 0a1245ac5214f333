package lifecycle

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle

/**
 * Tells its listener when the app comes to the foreground (the first activity starts after none
 * was visible) and when it goes to the background (the last started activity stops, or the system
 * reports that the app's UI is hidden). A stop caused by a configuration change does not count,
 * since the recreated activity starts again at once. Each change is reported once.
 */
class ActivityTracker(private val listener: Listener) : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    interface Listener {
        fun onEnterForeground()
        fun onEnterBackground()
    }

    private var startedActivities = 0
    private var inForeground = false

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (!inForeground) {
            inForeground = true
            listener.onEnterForeground()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            enterBackground()
        }
    }

    override fun onTrimMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN && startedActivities == 0) {
            enterBackground()
        }
    }

    private fun enterBackground() {
        if (inForeground) {
            inForeground = false
            listener.onEnterBackground()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
    @Deprecated("Deprecated in Java")
    override fun onLowMemory() = Unit
}
