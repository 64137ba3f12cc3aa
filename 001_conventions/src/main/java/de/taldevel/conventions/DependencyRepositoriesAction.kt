/*
 * Wraps dependency repository setup in a Gradle Action. It adds the optional dependency cache
 * first, then the plugin's default repositories, using the settings' providers and a
 * local.properties file in the root directory.
 */
package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.Settings

class DependencyRepositoriesAction(
    private val outer: C2XSettingsPlugin,
    private val settings: Settings,
) : Action<RepositoryHandler> {
    override fun execute(repositories: RepositoryHandler) {
        with(outer) {
            configureDependencyCache(repositories)
            configureDefaultRepositories(
                dependencyRepositories = repositories,
                providers = settings.providers,
                localPropertiesFile = settings.layout.rootDirectory.file("local.properties"),
            )
        }
    }
}
