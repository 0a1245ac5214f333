package app.devices

import com.dortefen.homelink.connect.HomeLinkConnectApp
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.distribute.Distribute
import com.microsoft.appcenter.AppCenter

/**
 * All setup runs once, in init, the first time this object is touched.
 */
object Telemetry {
    val instance get() = this

  /** Public Methods **/

  init {
    // The listener and update track are set before AppCenter.start so that they apply from the
    // first start.
    Distribute.setListener(DistributeListener())
    Distribute.setUpdateTrack(2)
    AppCenter.start(HomeLinkConnectApp.instance, "APP_SECRET_PLACEHOLDER", Analytics::class.java, Crashes::class.java, Distribute::class.java)
  }

  fun buildErrorReport(t: Throwable): Map<String, String> {
    val properties = HashMap<String, String>()
    // Each value is prefixed with the first 4 characters of the app UUID, e.g. "3f2a IOException".
    // The prefix is empty when no UUID is returned.
    val uuid = AppPreferences.getOrCreateAppUuid()?.substring(0,4) ?: ""
    properties["type"] = uuid + " " + t.javaClass.simpleName
    properties["message"] = uuid + " " + t.message

    // Trace line 1; a trace line the throwable lacks is left out
    val trace1 = t.stackTrace.getOrNull(0)
    // Keeps only the simple class name: "a.b.Foo" gives "Foo.run:42".
    if (trace1 != null) properties["trace_line_1"] = uuid + " " + trace1.className.split(".").last() + "." + trace1.methodName + ":" + trace1.lineNumber

    // Trace line 2
    val trace2 = t.stackTrace.getOrNull(1)
    if (trace2 != null) properties["trace_line_2"] = uuid + " " + trace2.className.split(".").last() + "." + trace2.methodName + ":" + trace2.lineNumber

    // Trace line 3
    val trace3 = t.stackTrace.getOrNull(2)
    if (trace3 != null) properties["trace_line_3"] = uuid + " " + trace3.className.split(".").last() + "." + trace3.methodName + ":" + trace3.lineNumber

    return properties
  }

  fun logEvent(name: String, properties: Map<String, String>?) {
    Analytics.trackEvent(name, properties)
  }

}
