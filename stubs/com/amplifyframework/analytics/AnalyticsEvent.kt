// Stand-in for Amplify Android 1.x Analytics (com.amplifyframework.analytics.AnalyticsEvent), which no
// registry here serves: a named event with its properties.
package com.amplifyframework.analytics

data class AnalyticsEvent(val name: String, val properties: AnalyticsProperties) {

    class Builder internal constructor() {
        private var name: String? = null
        private val properties = AnalyticsProperties.builder()

        fun name(name: String): Builder = apply { this.name = name }

        fun addProperty(key: String, value: String): Builder = apply { properties.add(key, value) }

        fun build() = AnalyticsEvent(requireNotNull(name) { "An event needs a name." }, properties.build())
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
