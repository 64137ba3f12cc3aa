// Stand-in for the few Gradle Kotlin DSL extensions that this project imports: each a thin call of Gradle's own API.
package org.gradle.kotlin.dsl

import org.gradle.api.Plugin
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.ExtraPropertiesExtension
import org.gradle.api.plugins.PluginAware
import org.gradle.caching.configuration.BuildCache
import org.gradle.caching.configuration.BuildCacheConfiguration

inline fun <reified T : Plugin<*>> PluginAware.apply() = pluginManager.apply(T::class.java)

fun RepositoryHandler.maven(url: Any): MavenArtifactRepository = maven { setUrl(url) }

inline fun <reified T : BuildCache> BuildCacheConfiguration.remote(noinline configuration: T.() -> Unit): T =
    remote(T::class.java, configuration)

val ExtensionAware.extra: ExtraPropertiesExtension
    get() = extensions.extraProperties

inline fun <reified T : Any> ExtensionContainer.configure(noinline configuration: T.() -> Unit) =
    configure(T::class.java, configuration)
