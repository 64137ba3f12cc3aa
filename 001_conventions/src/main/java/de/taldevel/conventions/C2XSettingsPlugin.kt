/*
 * Applies shared conventions to a Gradle settings object. It sets up a local build cache and,
 * optionally, a remote HTTP one. It passes plugin repository, dependency repository and version
 * catalog setup to action objects that call back into this plugin. It also adds a per-project
 * extra property and applies the Foojay toolchain plugin. Dependency repositories are declared in
 * exclusive-content pairs, so each listed group resolves from either its GitLab package registry
 * or Maven local, chosen by version pattern. Google and Maven Central then serve everything else.
 * GitLab entries marked as needing authentication are used only when a Gradle property opts in.
 */
package de.taldevel.conventions

import java.io.ByteArrayInputStream
import java.io.File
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
import org.gradle.caching.http.HttpBuildCache
import org.gradle.kotlin.dsl.apply
import org.gradle.kotlin.dsl.maven
import org.gradle.kotlin.dsl.remote
import org.gradle.toolchains.foojay.FoojayToolchainsConventionPlugin

class C2XSettingsPlugin : Plugin<Settings> {
    /**
     * Read once per plugin instance from a classpath resource. checkNotNull throws
     * IllegalStateException if the resource is absent. The text is used as is, without trimming,
     * as the shared catalog version.
     */
    val conventionsVersion: String =
        checkNotNull(this::class.java.getResourceAsStream("/c2x-settings-plugin.version")).use { it.bufferedReader(Charsets.UTF_8).readText() }
    /**
     * Each entry ties a registry project id to the single group it may serve.
     * defaultGitLabRepositories drops entries with requiresAuth unless authenticated repositories
     * are requested.
     */
    private val gitLabRepositories: List<GitLabRepository> = listOf(
        GitLabRepository(projectId = "26519650", group = "de.taldevel.trixnity"),
        GitLabRepository(projectId = "51389011", group = "de.taldevel.trixnity.messenger.extensions.tim", requiresAuth = true),
        GitLabRepository(projectId = "47538655", group = "de.taldevel.trixnity.messenger"),
        GitLabRepository(projectId = "72850047", group = "de.taldevel.sqlitenity"),
        GitLabRepository(projectId = "72301746", group = "de.taldevel.lognity"),
        GitLabRepository(projectId = "58749664", group = "de.taldevel.sysnotify"),
        GitLabRepository(projectId = "57338333", group = "de.taldevel.qca"),
        GitLabRepository(projectId = "65231927", group = "de.taldevel.jni"),
    )

    override fun apply(target: Settings) {
        target.configureBuildCache()
        target.configurePluginManagement()
        target.configureDependencyResolutionManagement()
        target.configureExtra()
        target.apply<FoojayToolchainsConventionPlugin>()
    }

    private fun Settings.configureExtra() {
        // Runs NativeJvmArgsAction before each project is evaluated, so every project gets the
        // kotlin.native.jvmArgs extra property.
        gradle.beforeProject(NativeJvmArgsAction)
    }

    fun configureDependencyCache(repositories: RepositoryHandler) {
        // Without GRADLE_DEPENDENCY_CACHE_URL the handler is left untouched. Both repository
        // actions call this first, so the cache comes ahead of the other repositories.
        val cacheUrl = System.getenv("GRADLE_DEPENDENCY_CACHE_URL") ?: return
        repositories.maven(DependencyCacheMavenAction(cacheUrl))
    }

    private fun requireAuthenticatedRepos(providerFactory: ProviderFactory): Boolean {
        // An unset property falls back to "false". Any value other than a case-insensitive "true"
        // also yields false, because String.toBoolean accepts only that.
        return providerFactory.gradleProperty("c2x.conventions.requireAuthenticatedRepos").getOrElse("false").toBoolean()
    }

    private fun defaultGitLabRepositories(providerFactory: ProviderFactory): List<GitLabRepository> {
        val requireAuthenticatedRepos = requireAuthenticatedRepos(providerFactory)
        // repositories requiring authentication are only used when explicitly requested
        return gitLabRepositories.filter {
            !it.requiresAuth || requireAuthenticatedRepos
        }
    }

    fun configureDefaultPluginRepositories(repositories: RepositoryHandler, providers: ProviderFactory) {
        // Google is limited by GoogleMavenRepositoryAction's content rules. The Plugin Portal and
        // Maven Central follow in that order.
        repositories.google(GoogleMavenRepositoryAction)
        repositories.gradlePluginPortal()
        repositories.mavenCentral()
    }

    fun configureDefaultRepositories(
        dependencyRepositories: RepositoryHandler,
        providers: ProviderFactory,
        localPropertiesFile: RegularFile,
    ) {
        with(dependencyRepositories) {
            // Each enabled group gets two exclusive repositories: its registry, and Maven local
            // for versions ending in -SNAPSHOT.LOCAL. For example, de.taldevel.lognity at
            // 1.0-SNAPSHOT.LOCAL matches only the second filter and resolves from Maven local.
            defaultGitLabRepositories(providers).forEach { (projectId, group, requiresAuth) ->
                exclusiveMaven(
                    configureRepositories = {
                        maven {
                            setUrl(gitLabMavenUrl(projectId))
                            // Only projects flagged requiresAuth get credentials. Those projects
                            // accept any version except -SNAPSHOT.LOCAL ones, while the others
                            // accept only CI snapshots of the form -SNAPSHOT.CI- followed by eight
                            // digits, a dot and six digits.
                            if (requiresAuth) {
                                configureGitLabAuth(providers, localPropertiesFile)
                            }
                        }
                    },
                    includeGroupRegex = group.asExactGroupRegex(),
                    allowedVersionRegex = if (requiresAuth) "^(?!.*-SNAPSHOT\\.LOCAL$).*$" else "^.*-SNAPSHOT\\.CI-\\d{8}\\.\\d{6}$"
                )
                exclusiveMaven(
                    configureRepositories = {
                        mavenLocal()
                    },
                    includeGroupRegex = group.asExactGroupRegex(),
                    allowedVersionRegex = "^.*-SNAPSHOT\\.LOCAL$",
                )
            }

            // Conventions artifacts at exactly 0.0.0 come from Maven local. The next entry serves
            // published versions, made of eight digits, a dot and six digits, from the registry.
            exclusiveMaven(
                // local conventions plugin builds
                configureRepositories = {
                    mavenLocal()
                },
                includeGroupRegex = "^de\\.taldevel\\.conventions(\\..*)*$",
                includeModuleRegex = "^.*$",
                allowedVersionRegex = "^0\\.0\\.0$",
            )
            exclusiveMaven(
                // published conventions plugin builds
                configureRepositories = {
                    maven(gitLabMavenUrl("68438621"))
                },
                includeGroupRegex = "^de\\.taldevel\\.conventions(\\..*)*$",
                includeModuleRegex = "^.*$",
                allowedVersionRegex = "^\\d{8}\\.\\d{6}$",
            )
            // For the compose ui group, four-part versions ending in -SNAPSHOT.LOCAL come from
            // Maven local. The next entry takes plain four-part versions and CI snapshots from the
            // registry.
            exclusiveMaven(
                configureRepositories = {
                    mavenLocal()
                },
                includeGroupRegex = "^org\\.jetbrains\\.compose\\.ui$",
                includeModuleRegex = "^.*$",
                allowedVersionRegex = "^\\d+\\.\\d+\\.\\d+\\.\\d+-SNAPSHOT.LOCAL$", // local snapshots only
            )
            exclusiveMaven(
                configureRepositories = {
                    maven(gitLabMavenUrl("75787860"))
                },
                includeGroupRegex = "^org\\.jetbrains\\.compose\\.ui$",
                includeModuleRegex = "^.*$",
                allowedVersionRegex = "^\\d+\\.\\d+\\.\\d+\\.\\d+(-SNAPSHOT.CI-\\d{8}\\.\\d{6})?$", // GitLab release versions and snapshots
            )

            // These two are not exclusive, so they serve any module not claimed by the filters
            // above.
            google(GoogleMavenRepositoryAction)
            mavenCentral()
        }
    }

    private fun Settings.configurePluginManagement() {
        pluginManagement {
            // The action keeps this plugin and the settings so it can call
            // configureDependencyCache and configureDefaultPluginRepositories with the settings'
            // providers.
            repositories(PluginRepositoriesAction(this@C2XSettingsPlugin, this@configurePluginManagement))
        }
    }

    private fun Settings.configureDependencyResolutionManagement() {
        dependencyResolutionManagement {
            repositories(DependencyRepositoriesAction(this@C2XSettingsPlugin, this@configureDependencyResolutionManagement))
            // The sharedLibs catalog coordinates use conventionsVersion, so the catalog version
            // follows the plugin's own version resource.
            versionCatalogs(VersionCatalogsAction(this@C2XSettingsPlugin))
        }
    }

    private fun Settings.configureBuildCache() = buildCache {
        local {
            isEnabled = true
            // The local cache lives under the root project's .gradle/build-cache directory rather
            // than the default location.
            directory = File(rootDir, ".gradle").resolve("build-cache")
        }
        val buildCacheUrl = System.getenv("GRADLE_BUILD_CACHE_URL")
        // The remote cache is added only when GRADLE_BUILD_CACHE_URL is set, and it always pushes.
        // A missing username or password variable fails configuration with IllegalStateException.
        if (buildCacheUrl != null) {
            remote<HttpBuildCache> {
                isEnabled = true
                setUrl(URI.create(buildCacheUrl))
                isPush = true
                credentials {
                    username = checkNotNull(System.getenv("GRADLE_BUILD_CACHE_USERNAME"))
                    password = checkNotNull(System.getenv("GRADLE_BUILD_CACHE_PASSWORD"))
                }
            }
        }
    }
}

/**
 * Builds the registry's Maven endpoint by inserting the project id into the path without escaping
 * it.
 */
private fun gitLabMavenUrl(projectId: String): URI =
    URI("https://gitlab.com/api/v4/projects/$projectId/packages/maven")

private fun MavenArtifactRepository.configureGitLabAuth(
    providerFactory: ProviderFactory,
    localPropertiesFile: RegularFile,
) {
    // When local.properties is absent the provider has no value and localProperties is null, so
    // every lookup falls back to Gradle properties.
    val localProperties = providerFactory.fileContents(localPropertiesFile).asBytes
        .map { bytes -> Properties().apply { ByteArrayInputStream(bytes).use { load(it) } } }
        .orNull

    // local.properties takes precedence over Gradle properties
    fun getLocalOrGradleProperty(propertyName: String): String? =
        localProperties?.getProperty(propertyName) ?: providerFactory.gradleProperty(propertyName).orNull

    credentials(HttpHeaderCredentials::class.java) {
        val tokens = listOf(
            "Private-Token" to getLocalOrGradleProperty("gitLabPrivateToken"),
            "Deploy-Token" to getLocalOrGradleProperty("gitLabDeployToken"),
            "Job-Token" to providerFactory.environmentVariable("CI_JOB_TOKEN").orNull,
        )
        // Tokens are tried in list order: a private token beats a deploy token, which beats
        // CI_JOB_TOKEN. The winner's label becomes the header name, and if none is set a
        // GradleException stops configuration.
        val (tokenName, tokenValue) = tokens.firstOrNull { it.second != null }
            ?: throw GradleException("need auth for gitLab package registry, see README.md")
        name = tokenName
        value = tokenValue
    }
    // Header authentication sends the chosen token as an HTTP header instead of basic credentials.
    authentication.register("header", HttpHeaderAuthentication::class.java)
}

private fun RepositoryHandler.exclusiveMaven(
    configureRepositories: RepositoryHandler.() -> ArtifactRepository,
    includeGroupRegex: String,
    includeModuleRegex: String = "^.*$",
    allowedVersionRegex: String,
) {
    // Modules matching all three regexes are searched only in the repository created here, and
    // that repository serves nothing else.
    exclusiveContent {
        // The lambda must both add the repository to this handler and return it, because
        // forRepository needs that instance.
        forRepository { configureRepositories(this@exclusiveMaven) }
        filter { includeVersionByRegex(includeGroupRegex, includeModuleRegex, allowedVersionRegex) }
    }
}

/**
 * Escapes the dots and anchors both ends so only the exact group matches. For example,
 * de.taldevel.jni becomes ^de\.taldevel\.jni$, which rejects de.taldevel.jni.x.
 */
private fun String.asExactGroupRegex(): String = "^" + replace(".", "\\.") + "$"
