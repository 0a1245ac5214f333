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
    fun startServers() = LocalServers.start(object : NimbusServer.UserDirectory {
        override fun verify(token: String) = CognitoTokens.verify(token)
        override fun attributes(sub: String) = AWSCognitoAuthPlugin.attributes(sub)
    })
}
