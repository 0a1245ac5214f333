// Stand-in for Amplify Android 1.x core (com.amplifyframework.core.plugin.Plugin): what Amplify.addPlugin takes.
package com.amplifyframework.core.plugin

import android.content.Context
import org.json.JSONObject

interface Plugin {
    /** The category the plugin serves ("auth", "analytics"), as named in amplifyconfiguration.json. */
    val categoryName: String

    /** The plugin's key under the category's "plugins" object. */
    val pluginKey: String

    /** Receives the plugin's own object from the configuration file; throws AmplifyException when unusable. */
    fun configure(pluginConfiguration: JSONObject, context: Context)
}
