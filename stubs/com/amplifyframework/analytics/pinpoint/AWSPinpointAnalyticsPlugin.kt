// Stand-in for the Amplify Android 1.x Pinpoint analytics plugin (com.amplifyframework:aws-analytics-pinpoint),
// which no registry here serves. Amplify.Analytics is this plugin: it sends nothing anywhere and records
// what it is given in memory; a test reads records() and clears them with reset().
package com.amplifyframework.analytics.pinpoint

import android.app.Application
import android.content.Context
import com.amplifyframework.AmplifyException
import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.analytics.AnalyticsProperties
import com.amplifyframework.core.plugin.Plugin
import org.json.JSONObject

class AWSPinpointAnalyticsPlugin(val application: Application) : Plugin {
    override val categoryName = "analytics"
    override val pluginKey = "awsPinpointAnalyticsPlugin"

    /** From pinpointAnalytics in the configuration file. */
    var appId: String? = null
        private set
    var region: String? = null
        private set

    override fun configure(pluginConfiguration: JSONObject, context: Context) {
        val pinpoint = pluginConfiguration.optJSONObject("pinpointAnalytics")
        fun required(name: String) = pinpoint?.optString(name)?.takeIf { it.isNotEmpty() }
            ?: throw AmplifyException("pinpointAnalytics.$name is missing.", "Add it to amplifyconfiguration.json.")
        appId = required("appId")
        region = required("region")
    }

    /** Properties meant for every later event; recorded like the events. */
    fun registerGlobalProperties(properties: AnalyticsProperties) = record("registerGlobalProperties", properties)

    fun recordEvent(event: AnalyticsEvent) = record("recordEvent", event)

    /** One call the plugin was given, with its argument. */
    data class Record(val call: String, val value: Any?)

    companion object {
        private val records = mutableListOf<Record>()

        @JvmStatic
        fun records(): List<Record> = synchronized(records) { records.toList() }

        @JvmStatic
        fun reset() = synchronized(records) { records.clear() }

        private fun record(call: String, value: Any?) {
            synchronized(records) { records.add(Record(call, value)) }
        }
    }
}
