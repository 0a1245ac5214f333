// Stand-in for Amplify Android 1.x Analytics (com.amplifyframework.analytics.AnalyticsProperties), which no
// registry here serves: named values attached to analytics data.
package com.amplifyframework.analytics

class AnalyticsProperties private constructor(val properties: Map<String, Any>) {

    override fun equals(other: Any?) = other is AnalyticsProperties && other.properties == properties

    override fun hashCode() = properties.hashCode()

    override fun toString() = "AnalyticsProperties{properties=$properties}"

    class Builder internal constructor() {
        private val properties = LinkedHashMap<String, Any>()

        fun add(name: String, value: String): Builder = apply { properties[name] = value }

        fun build() = AnalyticsProperties(LinkedHashMap(properties))
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
