/*
 * The example: for the root directory of a consuming build, named on the command line, it does
 * Gradle's part for the settings plugin and prints what the plugin configured, then uses the
 * build logic as a build script would and prints what that configured.
 */
package de.taldevel.conventions.example

import java.io.File
import kotlin.system.exitProcess

import de.taldevel.conventions.CI
import de.taldevel.conventions.GenerateLicenseDataTask
import de.taldevel.conventions.PluginIds
import de.taldevel.conventions.PostProcessLicensesTask
import de.taldevel.conventions.defaultComposeDesktopApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.UrlArtifactRepository
import org.gradle.api.credentials.HttpHeaderCredentials
import org.gradle.api.credentials.PasswordCredentials
import org.gradle.caching.http.HttpBuildCache
import org.gradle.internal.artifacts.repositories.AuthenticationSupportedInternal
import org.jetbrains.compose.ComposeExtension
import org.jetbrains.compose.desktop.DesktopExtension

/**
 * Must match a descriptor at META-INF/gradle-plugins/<id>.properties on the classpath, which
 * applySettingsPlugin reads to find the plugin class.
 */
const val SETTINGS_PLUGIN_ID = "de.taldevel.conventions.c2x-settings-plugin"

fun main(args: Array<String>) {
    // singleOrNull is null for no argument or several, and error then throws outside the try, so a
    // usage mistake does not become status 1. canonicalFile turns "." into a real path, whose name
    // GradleBuild uses as the project name.
    val rootDir = File(args.singleOrNull() ?: error("usage: example <root directory of a build>")).canonicalFile
    // Any Exception from setup or from the run prints its message and gives status 1.
    val status = try {
        runExample(GradleBuild(rootDir))
        0
    } catch (e: Exception) {
        println("FAILED: ${e.message}")
        1
    }
    // Gradle's services leave threads behind that would keep the JVM alive.
    exitProcess(status)
}

private fun runExample(build: GradleBuild) {
    println("== settings.gradle.kts: plugins { id(\"$SETTINGS_PLUGIN_ID\") }")
    build.applySettingsPlugin(SETTINGS_PLUGIN_ID)
    val settings = build.settings
    println("build cache, local: ${settings.buildCache.local.directory} (enabled: ${settings.buildCache.local.isEnabled})")
    // The nullable cast prints none when no remote cache is set; a remote of another type would
    // throw and end in FAILED.
    val remote = settings.buildCache.remote as HttpBuildCache?
    println("build cache, remote: " + (remote?.run { "$url push=$isPush user=${credentials.username}" } ?: "none"))
    printRepositories("plugin repositories", settings.pluginManagement.repositories)
    printRepositories("dependency repositories", settings.dependencyResolutionManagement.repositories)
    // Resolving may fail, for instance offline when the catalog is not in the local Maven
    // repository; only the first line of the message is printed.
    val catalog = try {
        build.versionCatalog("sharedLibs").libraryAliases.toString()
    } catch (e: Exception) {
        "not resolved: " + e.message?.lineSequence()?.first()
    }
    println("version catalog sharedLibs: $catalog")
    build.beforeEvaluate()
    // Read after beforeEvaluate, as the tests do, since the value is expected only once that event
    // has fired.
    println("project extra kotlin.native.jvmArgs: ${build.project.extensions.extraProperties["kotlin.native.jvmArgs"]}")
    println("toolchain resolver plugin applied: ${settings.plugins.hasPlugin("org.gradle.toolchains.foojay-resolver-convention")}")

    println("== build.gradle.kts")
    val project = build.project
    // Called before the Compose plugin is applied, so its configuration waits in withPlugin until
    // the next line applies it.
    project.defaultComposeDesktopApplication(iconFileName = "icon", appDescription = "An example application")
    project.pluginManager.apply(PluginIds.COMPOSE_MULTIPLATFORM)
    val application = project.extensions.getByType(ComposeExtension::class.java)
        .extensions.getByType(DesktopExtension::class.java).application
    with(application.nativeDistributions) {
        println("compose application: main class ${application.mainClass}, package $packageName $packageVersion, vendor $vendor")
        println("  RPM version ${linux.rpmPackageVersion}, formats $targetFormats, macOS bundle id ${macOS.bundleID}")
        println("  icons ${windows.iconFile.orNull}, ${linux.iconFile.orNull}, ${macOS.iconFile.orNull}")
    }
    project.pluginManager.apply(PluginIds.ABOUT_LIBRARIES)
    val generateLicenseData = project.tasks.register("generateLicenseData", GenerateLicenseDataTask::class.java)
    // get() creates the task so its group can be read; the tests expect build when none is set.
    println("license data task ${generateLicenseData.name}, group ${generateLicenseData.get().group}")
    val licenses = File(build.rootDir, "aboutlibraries.json")
    // Runs only when the build's root holds aboutlibraries.json; otherwise nothing about licenses
    // is printed.
    if (licenses.isFile) {
        val output = project.layout.buildDirectory.file("aboutlibraries.json")
        project.tasks.register("postProcessLicenses", PostProcessLicensesTask::class.java) {
            inputFile.set(licenses)
            outputFile.set(output)
        }.get().invoke()
        // A library without a name shows as null; a missing libraries key throws and ends in
        // FAILED.
        val names = Json.parseToJsonElement(output.get().asFile.readText()).jsonObject.getValue("libraries").jsonArray
            .map { it.jsonObject["name"] }
        println("licenses written to ${output.get().asFile}: library names $names")
    }
    println("CI.isCI(): ${CI.isCI()}, CI.isRelease(): ${CI.isRelease()}")
}

private fun printRepositories(title: String, repositories: RepositoryHandler) {
    println("$title:")
    repositories.forEach { repository ->
        val url = (repository as? UrlArtifactRepository)?.url ?: ""
        // Only the header name or user name is printed, never the token or password; repositories
        // without a URL or credentials print empty strings there.
        val credentials = when (val configured = (repository as? AuthenticationSupportedInternal)?.configuredCredentials?.orNull) {
            is HttpHeaderCredentials -> " header ${configured.name}"
            is PasswordCredentials -> " user ${configured.username}"
            else -> ""
        }
        println("  ${repository.name} $url$credentials")
    }
}
