// Stand-in for Amplify Android 1.x core (com.amplifyframework.core.AmplifyConfiguration), which no registry
// here serves: the parsed res/raw/amplifyconfiguration_*.json.
package com.amplifyframework.core

import android.content.Context
import androidx.annotation.RawRes
import com.amplifyframework.AmplifyException
import org.json.JSONException
import org.json.JSONObject

class AmplifyConfiguration private constructor(private val json: JSONObject) {

    /** The object at `<category>.plugins.<pluginKey>`, or null when the file has none. */
    internal fun forPlugin(category: String, pluginKey: String): JSONObject? =
        json.optJSONObject(category)?.optJSONObject("plugins")?.optJSONObject(pluginKey)

    companion object {
        // Only the form taking a resource id exists in this stub; Amplify's own class also has
        // fromConfigFile(context), which finds the default amplifyconfiguration raw resource by
        // name.
        @JvmStatic
        fun fromConfigFile(context: Context, @RawRes configFileResourceId: Int): AmplifyConfiguration {
            val text = try {
                context.resources.openRawResource(configFileResourceId).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                throw AmplifyException("Could not read the Amplify configuration file.", e, "Check that the raw resource exists.")
            }
            return try {
                AmplifyConfiguration(JSONObject(text))
            } catch (e: JSONException) {
                throw AmplifyException("The Amplify configuration file is not valid JSON.", e, "Check the file's contents.")
            }
        }
    }
}
