/*
 * Wraps plugin repository setup in a Gradle Action. The optional dependency cache goes first,
 * followed by the default plugin repositories.
 */
package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.Settings

class PluginRepositoriesAction(
    private val outer: C2XSettingsPlugin,
    private val settings: Settings,
) : Action<RepositoryHandler> {
    override fun execute(repositories: RepositoryHandler) {
        with(outer) {
            configureDependencyCache(repositories)
            configureDefaultPluginRepositories(repositories, settings.providers)
        }
    }
}
