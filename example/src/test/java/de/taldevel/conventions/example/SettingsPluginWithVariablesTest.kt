/*
 * Checks that the settings built by pluginBuild take the remote HTTP build cache, both repository
 * lists, their credentials and the authenticated repository's header from the with-variables
 * environment, and that CI reports both a CI run and a release. Each test builds its settings
 * afresh in its own temporary directory, so no state passes between tests.
 */
package de.taldevel.conventions.example

import java.io.File

import de.taldevel.conventions.CI
import org.gradle.api.artifacts.repositories.PasswordCredentials
import org.gradle.caching.http.HttpBuildCache
import org.gradle.internal.artifacts.repositories.AuthenticationSupportedInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs with the cache, CI and job token variables that Surefire's with-variables execution sets. */
class SettingsPluginWithVariablesTest {
    @TempDir
    lateinit var rootDir: File

    @Test
    fun `the remote build cache and the dependency cache come from their variables`() {
        val settings = pluginBuild(rootDir).settings
        // Both this cast and the repository cast below fail the test with an exception if the
        // configured object has another type.
        with(settings.buildCache.remote as HttpBuildCache) {
            assertEquals("https://cache.example/", url.toString())
            assertTrue(isPush)
            assertEquals("cache-user" to "cache-password", credentials.username to credentials.password)
        }
        // The plugin-resolution and dependency repository lists must both start with the same URL
        // and carry the same credentials.
        for (repositories in listOf(settings.pluginManagement.repositories, settings.dependencyResolutionManagement.repositories)) {
            assertEquals("https://dependencies.example/", repositories.urls().first())
            // get() throws if no credentials were set on the first repository.
            val credentials = (repositories.first() as AuthenticationSupportedInternal).configuredCredentials.get() as PasswordCredentials
            assertEquals("dependency-user" to "dependency-password", credentials.username to credentials.password)
        }
    }

    @Test
    fun `the CI job token is taken when no GitLab token property is set`() {
        // Only requireAuthenticatedRepos is passed here and no GitLab token property, so the
        // Job-Token header must come from the CI job token variable.
        val repositories = pluginBuild(rootDir, "c2x.conventions.requireAuthenticatedRepos=true")
            .settings.dependencyResolutionManagement.repositories
        with(repositories.headerCredentials(AUTHENTICATED_GROUP_REPOSITORY)) {
            assertEquals("Job-Token" to "job-token", name to value)
        }
    }

    @Test
    fun `CI and a release tag are seen`() {
        assertTrue(CI.isCI())
        assertTrue(CI.isRelease())
    }
}
