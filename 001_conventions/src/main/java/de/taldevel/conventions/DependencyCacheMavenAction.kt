/*
 * Points a Maven repository at the dependency cache URL it was built with. Credentials come from
 * environment variables, and checkNotNull throws IllegalStateException when either variable is
 * unset.
 */
package de.taldevel.conventions

import java.net.URI

import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

class DependencyCacheMavenAction(private val cacheUrl: String) : Action<MavenArtifactRepository> {
    override fun execute(repository: MavenArtifactRepository) {
        repository.url = URI.create(cacheUrl)
        repository.authentication {
            repository.credentials {
                username = checkNotNull(System.getenv("GRADLE_DEPENDENCY_CACHE_USERNAME"))
                password = checkNotNull(System.getenv("GRADLE_DEPENDENCY_CACHE_PASSWORD"))
            }
        }
    }
}
