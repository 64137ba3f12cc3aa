/*
 * Limits what the Google Maven repository may serve through GoogleMavenContent, for both plugin
 * and dependency repositories.
 */
package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.MavenArtifactRepository

object GoogleMavenRepositoryAction : Action<MavenArtifactRepository> {
    override fun execute(google: MavenArtifactRepository) {
        google.mavenContent(GoogleMavenContent)
    }
}
