// Stand-in for Amplify Android 1.x core (com.amplifyframework.core.Amplify), which no registry here serves.
// Only the members the app calls: addPlugin, configure, Auth and Analytics.
package com.amplifyframework.core

import android.content.Context
import com.amplifyframework.AmplifyException
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.plugin.Plugin

object Amplify {
    private val plugins = mutableListOf<Plugin>()
    @Volatile private var configured = false

    /** The configured sign-in plugin; throws IllegalStateException before [configure] has succeeded. */
    @JvmStatic
    val Auth: AWSCognitoAuthPlugin
        get() = configuredPlugin()

    /** The configured analytics plugin; throws IllegalStateException before [configure] has succeeded. */
    @JvmStatic
    val Analytics: AWSPinpointAnalyticsPlugin
        get() = configuredPlugin()

    @JvmStatic
    @Synchronized
    fun addPlugin(plugin: Plugin) {
        if (configured) throw alreadyConfigured()
        if (plugins.any { it.categoryName == plugin.categoryName }) {
            throw AmplifyException("A plugin for ${plugin.categoryName} was already added.", "Add one plugin per category.")
        }
        plugins.add(plugin)
    }

    /** Hands each added plugin its part of [configuration]; a plugin without one fails the whole call. */
    @JvmStatic
    @Synchronized
    fun configure(configuration: AmplifyConfiguration, context: Context) {
        if (configured) throw alreadyConfigured()
        for (plugin in plugins) {
            val pluginConfiguration = configuration.forPlugin(plugin.categoryName, plugin.pluginKey)
                ?: throw AmplifyException(
                    "No configuration for ${plugin.pluginKey} under ${plugin.categoryName}.",
                    "Add it to amplifyconfiguration.json."
                )
            plugin.configure(pluginConfiguration, context.applicationContext ?: context)
        }
        configured = true
    }

    private inline fun <reified P : Plugin> configuredPlugin(): P {
        check(configured) { "Amplify has not been configured." }
        return plugins.filterIsInstance<P>().firstOrNull()
            ?: throw IllegalStateException("No ${P::class.java.simpleName} was added before Amplify.configure.")
    }

    private fun alreadyConfigured() =
        AmplifyException("Amplify has already been configured.", "Call Amplify.configure once per process.")
}
