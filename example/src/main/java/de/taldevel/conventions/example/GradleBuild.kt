/*
 * Plays Gradle's part, as the host that loads the settings plugin, on Gradle's own classes
 * in-process: a real build in a directory, its Settings, the plugin applied by its id, and the
 * events that Gradle fires. It holds none of the plugin's logic.
 */
package de.taldevel.conventions.example

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Properties

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.catalog.DefaultVersionCatalog
import org.gradle.api.internal.catalog.DefaultVersionCatalogBuilder
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.api.provider.ProviderFactory
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.internal.resource.StringTextResource
import org.gradle.testfixtures.ProjectBuilder

class GradleBuild(val rootDir: File, offline: Boolean = false) {
    /** The root directory's gradle.properties, which ProjectBuilder's build does not read. */
    val gradleProperties: Map<String, String> = Properties().apply {
        File(rootDir, "gradle.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
    }.let { properties -> properties.stringPropertyNames().associateWith { properties.getProperty(it) } }

    val project: Project = ProjectBuilder.builder()
        .withProjectDir(rootDir)
        .withName(rootDir.name)
        .withGradleUserHomeDir(File(rootDir, "build/gradle-home"))
        .build()
        .also { project ->
            gradleProperties["group"]?.let { project.group = it }
            gradleProperties["version"]?.let { project.version = it }
        }

    private val gradle = (project.gradle as GradleInternal).also { it.startParameter.isOffline = offline }

    val settings: Settings = gradle.services.let { services ->
        SettingsFactory(
            services.get(InstantiatorFactory::class.java).decorateLenient(),
            services,
            services.get(ScriptHandlerFactory::class.java),
        ).createSettings(
            gradle,
            rootDir,
            TextResourceScriptSource(StringTextResource("settings.gradle.kts", "")),
            MapGradleProperties(gradleProperties),
            gradle.startParameter,
            gradle.classLoaderScope,
        ).settings
    }

    /**
     * Applies a settings plugin as `plugins { id(...) }` does: through the id's descriptor. The
     * plugin sees Settings whose providers know the root directory's Gradle properties.
     */
    fun applySettingsPlugin(id: String) {
        val descriptor = Properties().apply {
            checkNotNull(GradleBuild::class.java.getResourceAsStream("/META-INF/gradle-plugins/$id.properties")) { "no plugin $id" }
                .use { load(it) }
        }
        @Suppress("UNCHECKED_CAST")
        val plugin = Class.forName(descriptor.getProperty("implementation-class"))
            .getConstructor().newInstance() as Plugin<Settings>
        val providers = forwarding(ProviderFactory::class.java, settings.providers) { method, arguments ->
            val name = arguments.singleOrNull()
            if (method.name == "gradleProperty" && name is String) {
                settings.providers.provider { gradleProperties[name] }
            } else {
                null
            }
        }
        plugin.apply(forwarding(Settings::class.java, settings) { method, _ ->
            if (method.name == "getProviders") providers else null
        })
    }

    /** Fires what Gradle fires before it evaluates the root project. */
    fun beforeEvaluate() = gradle.projectEvaluationBroadcaster.beforeEvaluate(project)

    /** Builds a version catalog as Gradle does when settings end, through the settings' repositories. */
    fun versionCatalog(name: String): DefaultVersionCatalog =
        (settings.dependencyResolutionManagement.versionCatalogs.getByName(name) as DefaultVersionCatalogBuilder).build()
}

private class MapGradleProperties(private val properties: Map<String, String>) : GradleProperties {
    override fun find(propertyName: String): Any? = properties[propertyName]

    override fun mergeProperties(properties: Map<String, Any>): Map<String, Any> = this.properties + properties

    override fun getProperties(): Map<String, Any> = properties
}

/** A proxy that answers with [answer] where it gives a value and forwards every other call to [target]. */
private fun <T : Any> forwarding(type: Class<T>, target: T, answer: (Method, List<Any?>) -> Any?): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        val arguments = args?.toList() ?: emptyList()
        answer(method, arguments) ?: try {
            method.invoke(target, *arguments.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    })
