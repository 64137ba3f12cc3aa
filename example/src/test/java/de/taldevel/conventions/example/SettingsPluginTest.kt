/*
 * Applies the settings plugin by its id to in-process builds in temporary directories and checks
 * what it configures: build cache, Foojay, native JVM arguments, plugin and dependency
 * repositories with Google's content filter, GitLab token choice and failure, and which version
 * catalogs resolve from the local Maven repository. pluginBuild writes the properties files before
 * applying, because the plugin reads them as it is applied; cases needing different files use
 * separate subdirectories.
 */
package de.taldevel.conventions.example

import java.io.File
import java.net.URI

import org.gradle.api.GradleException
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.api.internal.artifacts.DefaultModuleIdentifier
import org.gradle.api.internal.artifacts.repositories.ArtifactResolutionDetails
import org.gradle.api.internal.artifacts.repositories.ContentFilteringRepository
import org.gradle.internal.artifacts.repositories.AuthenticationSupportedInternal
import org.gradle.internal.component.external.model.DefaultModuleComponentIdentifier
import org.gradle.toolchains.foojay.FoojayToolchainsConventionPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

const val GOOGLE = "https://dl.google.com/dl/android/maven2/"
const val MAVEN_CENTRAL = "https://repo.maven.apache.org/maven2/"
/**
 * Expected among the dependency repositories only when requireAuthenticatedRepos is true, and then
 * with a header credential.
 */
const val AUTHENTICATED_GROUP_REPOSITORY = "https://gitlab.com/api/v4/projects/51389011/packages/maven"

/** A build in [dir] with these files, the settings plugin applied by its id; offline, so no test leaves this machine. */
fun pluginBuild(dir: File, gradleProperties: String = "", localProperties: String? = null): GradleBuild {
    dir.mkdirs()
    // Written even when empty; GradleBuild reads it into the Settings' Gradle properties.
    File(dir, "gradle.properties").writeText(gradleProperties)
    localProperties?.let { File(dir, "local.properties").writeText(it) }
    return GradleBuild(dir, offline = true).also { it.applySettingsPlugin(SETTINGS_PLUGIN_ID) }
}

/**
 * Every repository must be a Maven one or the cast throws; URLs compare as exact strings, trailing
 * slash included.
 */
fun RepositoryHandler.urls(): List<String> = map { (it as MavenArtifactRepository).url.toString() }

/**
 * Throws unless exactly one repository has that URL and it has credentials configured, which must
 * be header credentials.
 */
fun RepositoryHandler.headerCredentials(url: String): HttpHeaderCredentials =
    (single { (it as MavenArtifactRepository).url == URI(url) } as AuthenticationSupportedInternal)
        .configuredCredentials.get() as HttpHeaderCredentials

class SettingsPluginTest {
    @TempDir
    lateinit var rootDir: File

    @Test
    fun `applied by its id it sets the local build cache, the project's native JVM arguments and Foojay`() {
        val build = pluginBuild(rootDir)
        with(build.settings.buildCache) {
            assertTrue(local.isEnabled)
            assertEquals(File(rootDir, ".gradle/build-cache"), local.directory)
            assertNull(remote)
        }
        assertTrue(build.settings.plugins.hasPlugin(FoojayToolchainsConventionPlugin::class.java))

        build.beforeEvaluate()
        // The expected arguments depend on the JVM running the test: below feature 23 only the
        // native-access flag, from 23 on both, joined by a space.
        val expected = listOfNotNull(
            "--enable-native-access=ALL-UNNAMED",
            "--sun-misc-unsafe-memory-access=allow".takeIf { Runtime.version().feature() >= 23 },
        ).joinToString(" ")
        assertEquals(expected, build.project.extensions.extraProperties["kotlin.native.jvmArgs"])
    }

    @Test
    fun `plugin repositories are Google for its groups only, the Plugin Portal and Maven Central`() {
        val repositories = pluginBuild(rootDir).settings.pluginManagement.repositories
        assertEquals(listOf(GOOGLE, "https://plugins.gradle.org/m2", MAVEN_CENTRAL), repositories.urls())

        val google = repositories.first() as ContentFilteringRepository
        // Runs Google's content filter on a made-up module of the given group; the filter calls
        // notFound for an excluded group, so found stays true only for included ones.
        val looksUp = { group: String ->
            var found = true
            google.contentFilter.execute(object : ArtifactResolutionDetails {
                override fun getModuleId() = DefaultModuleIdentifier.newId(group, "module")
                override fun getComponentId() = DefaultModuleComponentIdentifier.newId(moduleId, "1.0")
                override fun isVersionListing() = false
                override fun notFound() {
                    found = false
                }
            })
            found
        }
        // Subgroups match by whole dot-separated parts: com.google.guava is included, while
        // com.googlex is not, despite sharing the prefix.
        assertEquals(
            listOf(true, true, true, true, false, false),
            listOf("androidx.core", "com.android.tools", "com.google", "com.google.guava", "org.example", "com.googlex").map(looksUp),
        )
    }

    @Test
    fun `dependency repositories hold the authenticated group only when the property is true`() {
        val repositories = pluginBuild(rootDir).settings.dependencyResolutionManagement.repositories
        val urls = repositories.urls()
        assertEquals("https://gitlab.com/api/v4/projects/26519650/packages/maven", urls.first())
        assertEquals(listOf(GOOGLE, MAVEN_CENTRAL), urls.takeLast(2))
        assertTrue(AUTHENTICATED_GROUP_REPOSITORY !in urls)

        val authenticated = pluginBuild(
            File(rootDir, "authenticated"),
            gradleProperties = "c2x.conventions.requireAuthenticatedRepos=true",
            localProperties = "gitLabPrivateToken=private",
        ).settings.dependencyResolutionManagement.repositories
        // Turning the property on adds two repositories, one of them the authenticated group
        // carrying the local token.
        assertEquals(urls.size + 2, authenticated.size)
        assertEquals("private", authenticated.headerCredentials(AUTHENTICATED_GROUP_REPOSITORY).value)
    }

    @Test
    fun `the GitLab token comes from local properties before Gradle properties, and one is required`() {
        val required = "c2x.conventions.requireAuthenticatedRepos=true\n"
        // Each case builds in its own subdirectory, so their properties files never mix.
        fun token(case: String, gradleProperties: String, localProperties: String): Pair<String?, String?> =
            pluginBuild(File(rootDir, case), required + gradleProperties, localProperties)
                .settings.dependencyResolutionManagement.repositories.headerCredentials(AUTHENTICATED_GROUP_REPOSITORY)
                .let { it.name to it.value }

        // A private token in local.properties beats a deploy token in gradle.properties; with
        // deploy tokens in both, local wins; with local.properties empty, the Gradle one is used.
        // The header name follows the token kind.
        assertEquals("Private-Token" to "private", token("private", "gitLabDeployToken=deploy", "gitLabPrivateToken=private"))
        assertEquals("Deploy-Token" to "local", token("local", "gitLabDeployToken=gradle", "gitLabDeployToken=local"))
        assertEquals("Deploy-Token" to "gradle", token("gradle", "gitLabDeployToken=gradle", ""))
        // With the property on and no token anywhere, applying the plugin throws.
        val failure = assertThrows<GradleException> { pluginBuild(File(rootDir, "none"), required) }
        assertTrue(failure.message!!.startsWith("need auth for gitLab package registry"))
    }

    @Test
    fun `sharedLibs resolves from the local Maven repository at the plugin's own version`() {
        installCatalog("de.taldevel.conventions:c2x-shared-catalog:0.0.0")
        // probe is the single alias that installCatalog writes into the TOML.
        assertEquals(listOf("probe"), pluginBuild(rootDir).versionCatalog("sharedLibs").libraryAliases)
    }

    @Test
    fun `each group's version patterns decide whether it resolves from the local Maven repository`() {
        // Within each group only the listed patterns resolve locally: SNAPSHOT.LOCAL versions and
        // 0.0.0 do, while CI snapshots, timestamps, releases and an unlisted group do not.
        val coordinates = mapOf(
            "de.taldevel.trixnity:probe:1.0-SNAPSHOT.LOCAL" to true,
            "de.taldevel.trixnity:probe:1.0-SNAPSHOT.CI-20260101.120000" to false,
            "de.taldevel.conventions.sub:probe:0.0.0" to true,
            "de.taldevel.conventions:probe:20260101.120000" to false,
            "org.jetbrains.compose.ui:probe:1.7.3.1-SNAPSHOT.LOCAL" to true,
            "org.jetbrains.compose.ui:probe:1.7.3.1" to false,
            "org.example:probe:1.0" to false,
        )
        coordinates.keys.forEach(::installCatalog)
        val build = pluginBuild(rootDir)
        val catalogs = build.settings.dependencyResolutionManagement.versionCatalogs
        val resolved = coordinates.keys.mapIndexed { index, coordinate ->
            catalogs.create("probe$index") { from(coordinate) }
            // Any failure counts as not resolved; each probe gets its own catalog name so the
            // creates never clash.
            runCatching { build.versionCatalog("probe$index") }.isSuccess
        }
        assertEquals(coordinates.values.toList(), resolved)
    }
}

/** Publishes a one-library version catalog into the local Maven repository, as Gradle publishes one. */
fun installCatalog(coordinate: String) {
    val (group, module, version) = coordinate.split(":")
    // maven.repo.local must be set for the test JVM, or the parent is null and the path becomes
    // relative to the working directory.
    val dir = File(System.getProperty("maven.repo.local"), "${group.replace('.', '/')}/$module/$version")
    dir.mkdirs()
    val name = "$module-$version"
    // The marker comment tells Gradle to read the .module file beside the POM rather than the POM
    // alone.
    File(dir, "$name.pom").writeText(
        """
        <project>
          <!-- do_not_remove: published-with-gradle-metadata -->
          <modelVersion>4.0.0</modelVersion>
          <groupId>$group</groupId><artifactId>$module</artifactId><version>$version</version><packaging>toml</packaging>
        </project>
        """.trimIndent()
    )
    // A variant with version-catalog usage pointing at the TOML file is what Gradle selects when a
    // catalog is imported with from().
    File(dir, "$name.module").writeText(
        """
        {"formatVersion": "1.1", "component": {"group": "$group", "module": "$module", "version": "$version"},
         "variants": [{"name": "versionCatalogElements",
                       "attributes": {"org.gradle.category": "platform", "org.gradle.usage": "version-catalog"},
                       "files": [{"name": "$name.toml", "url": "$name.toml"}]}]}
        """.trimIndent()
    )
    File(dir, "$name.toml").writeText("[libraries]\nprobe = \"org.example:probe:1.0\"\n")
}
