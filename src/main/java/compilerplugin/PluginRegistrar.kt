/*
 * Implements the compiler plugin ComponentRegistrar hook; registerProjectComponents leaves the
 * given project and compiler configuration unchanged.
 */
package compilerplugin

import com.intellij.mock.MockProject
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

class PluginRegistrar: ComponentRegistrar {

    override fun registerProjectComponents(
            project: MockProject,
            configuration: CompilerConfiguration
    ) {
    }

    companion object
}
