/*
 * The host's side of the stand-ins (Robolectric is the app's host here): starts the local
 * replacement servers of stubs/server, which check the sign-in stand-in's tokens and read its user
 * pool, as the real cloud does with the real sign-in service.
 */
package host

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.auth.cognito.CognitoTokens
import server.LocalServers
import server.NimbusServer

object Host {
    fun startServers() {
        deviceCallbacks()
        LocalServers.start(object : NimbusServer.UserDirectory {
            override fun verify(token: String) = CognitoTokens.verify(token)
            override fun attributes(sub: String) = AWSCognitoAuthPlugin.attributes(sub)
            override fun update(sub: String, attributes: Map<String, String>) = AWSCognitoAuthPlugin.updateAttributes(sub, attributes)
        })
    }

    /**
     * Retrofit picks its platform once, by java.vm.name: on a device ("Dalvik") it answers enqueued
     * calls on the main thread, as the app's callbacks expect; on the host JVM it would answer them
     * on OkHttp's threads. It is shown a device while it decides.
     */
    private fun deviceCallbacks() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }
}
