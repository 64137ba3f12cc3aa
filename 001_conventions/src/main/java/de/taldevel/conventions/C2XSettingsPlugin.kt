package de.taldevel.conventions

import java.io.ByteArrayInputStream
import java.net.URI
import java.util.Properties

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.ArtifactRepository
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.api.file.RegularFile
import org.gradle.api.initialization.Settings
import org.gradle.api.provider.ProviderFactory
import org.gradle.authentication.http.HttpHeaderAuthentication

class C2XSettingsPlugin : Plugin<Settings> {
    /**
     * Read once per plugin instance from the bundled resource; null when the file or its version
     * key is absent.
     */
    val conventionsVersion: String? =
        C2XSettingsPlugin::class.java.getResourceAsStream("/version.properties")?.use { stream ->
            Properties().apply { load(stream) }.getProperty("version")
        }

    override fun apply(settings: Settings) {
        settings.pluginManagement { pluginManagement ->
            pluginManagement.repositories(PluginRepositoriesAction(this, settings))
        }
        settings.dependencyResolutionManagement { dependencyResolutionManagement ->
            dependencyResolutionManagement.repositories(DependencyRepositoriesAction(this, settings))
            dependencyResolutionManagement.versionCatalogs(VersionCatalogsAction(this))
        }
        // Runs for each project before its build script is evaluated.
        settings.gradle.beforeProject(NativeJvmArgsAction)
    }

    fun configureDependencyCache(repositories: RepositoryHandler) {
        // Without the variable no cache repository is added and the defaults stand alone.
        val cacheUrl = System.getenv("GRADLE_DEPENDENCY_CACHE_URL") ?: return
        repositories.maven(DependencyCacheMavenAction(cacheUrl))
    }

    fun configureDefaultRepositories(
        dependencyRepositories: RepositoryHandler,
        providers: ProviderFactory,
        localPropertiesFile: RegularFile,
    ) {
        // Maven Central is consulted before Google's repository.
        dependencyRepositories.mavenCentral()
        dependencyRepositories.google(GoogleMavenRepositoryAction)
    }

    fun configureDefaultPluginRepositories(repositories: RepositoryHandler, providers: ProviderFactory) {
        repositories.gradlePluginPortal()
        repositories.mavenCentral()
    }
}

private fun gitLabMavenUrl(projectId: String): URI =
    URI("https://gitlab.com/api/v4/projects/$projectId/packages/maven")

private fun MavenArtifactRepository.configureGitLabAuth(
    providerFactory: ProviderFactory,
    localPropertiesFile: RegularFile,
) {
    // Reading through the provider lets Gradle track the file as a configuration input; a missing
    // file yields null.
    val localProperties = providerFactory.fileContents(localPropertiesFile).asBytes
        .map { bytes -> Properties().apply { ByteArrayInputStream(bytes).use { load(it) } } }
        .orNull

    // local.properties takes precedence over Gradle properties
    fun getLocalOrGradleProperty(propertyName: String): String? =
        localProperties?.getProperty(propertyName) ?: providerFactory.gradleProperty(propertyName).orNull

    credentials(HttpHeaderCredentials::class.java) { credentials ->
        val tokens = listOf(
            "Private-Token" to getLocalOrGradleProperty("gitLabPrivateToken"),
            "Deploy-Token" to getLocalOrGradleProperty("gitLabDeployToken"),
            "Job-Token" to providerFactory.environmentVariable("CI_JOB_TOKEN").orNull,
        )
        // Takes the first token in list order that has a value, so a private token wins over a
        // deploy token and a CI job token.
        val (tokenName, tokenValue) = tokens.firstOrNull { it.second != null }
            ?: throw GradleException("need auth for gitLab package registry, see README.md")
        credentials.name = tokenName
        credentials.value = tokenValue
    }
    // Sends the chosen token as an HTTP header rather than as basic auth.
    authentication.register("header", HttpHeaderAuthentication::class.java)
}

private fun RepositoryHandler.exclusiveMaven(
    repository: RepositoryHandler.() -> ArtifactRepository,
    groupRegex: String,
    moduleRegex: String = "^.*$",
    versionRegex: String,
) {
    // Artifacts matching the filter are resolved only from this repository and never from the
    // others.
    exclusiveContent { exclusiveContent ->
        exclusiveContent.forRepository { repository(this@exclusiveMaven) }
        exclusiveContent.filter { it.includeVersionByRegex(groupRegex, moduleRegex, versionRegex) }
    }
}

/**
 * Escapes dots and anchors the name, so "a.b" matches exactly "a.b" and not "axb" or "a.b.c".
 */
private fun String.asExactGroupRegex(): String = "^" + replace(".", "\\.") + "$"
