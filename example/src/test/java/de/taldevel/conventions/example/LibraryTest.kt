/*
 * Drives the conventions' build-script helpers on a ProjectBuilder project in a temporary
 * directory: the CI flags, Compose desktop setup with the plugin applied after and before the
 * helper, license data generation and post-processing, and that every PluginIds constant applies a
 * plugin. Each test gets a fresh instance and directory, so the lazy project and each fixed task
 * name are used once per test. postProcessLicenses calls the post-processing task's invoke
 * directly and returns the parsed output for structural comparison.
 */
package de.taldevel.conventions.example

import java.io.File

import de.taldevel.conventions.CI
import de.taldevel.conventions.GenerateLicenseDataTask
import de.taldevel.conventions.Library
import de.taldevel.conventions.PluginIds
import de.taldevel.conventions.PostProcessLicensesTask
import de.taldevel.conventions.defaultComposeDesktopApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.compose.ComposeExtension
import org.jetbrains.compose.desktop.DesktopExtension
import org.jetbrains.compose.desktop.application.dsl.JvmApplication
import org.jetbrains.compose.desktop.application.dsl.TargetFormat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LibraryTest {
    @TempDir
    lateinit var projectDir: File

    /**
     * Lazy because JUnit injects projectDir after the instance is built; an eager initializer
     * would read the lateinit before it is set. The name app becomes the package name.
     */
    private val project: Project by lazy {
        ProjectBuilder.builder().withProjectDir(projectDir).withName("app").build().also {
            it.group = "org.example"
            it.version = "1.2.0-rc1"
        }
    }

    /**
     * Looked up on each read; getByType throws until the Compose plugin is applied, so tests read
     * it only afterwards.
     */
    private val application: JvmApplication
        get() = project.extensions.getByType(ComposeExtension::class.java)
            .extensions.getByType(DesktopExtension::class.java).application

    /**
     * Registers under a fixed name, so it runs once per project; the default filter keeps every
     * library. Parsed JSON compares without regard to whitespace or key order.
     */
    private fun Project.postProcessLicenses(input: File, filter: (Library) -> Boolean = { true }): JsonElement {
        // Gradle makes an output file's directory before the task runs.
        val output = File(projectDir, "build/licenses.json").apply { parentFile.mkdirs() }
        tasks.register("postProcessLicenses", PostProcessLicensesTask::class.java) {
            inputFile.set(input)
            outputFile.set(output)
            // this. picks the task's property; a bare filter names the helper's parameter, which
            // shadows the receiver's member.
            this.filter = filter
        }.get().invoke()
        return Json.parseToJsonElement(output.readText())
    }

    /**
     * Passes only where the test environment leaves both flags off.
     */
    @Test
    fun `CI and release are off without their variables`() {
        assertFalse(CI.isCI())
        assertFalse(CI.isRelease())
    }

    @Test
    fun `the Compose desktop application is configured once its plugin comes, and applicationConfig runs last`() {
        // The helper runs before the plugin exists, so its settings wait in withPlugin. Config
        // Vendor wins over the default vendor because applicationConfig runs last; the main class
        // comes from the group as org.example.MainKt.
        project.defaultComposeDesktopApplication(iconFileName = "icon", appDescription = "About it") {
            nativeDistributions.vendor = "Config Vendor"
        }
        project.pluginManager.apply(PluginIds.COMPOSE_MULTIPLATFORM)

        assertEquals("org.example.MainKt", application.mainClass)
        assertFalse(application.buildTypes.release.proguard.isEnabled.get())
        with(application.nativeDistributions) {
            assertEquals(TargetFormat.values().toSet(), targetFormats)
            assertEquals(listOf("Config Vendor", "About it", "app", "1.2.0-rc1"), listOf(vendor, description, packageName, packageVersion))
            assertEquals("1.2.0.rc1", linux.rpmPackageVersion)
            assertEquals("org.example", macOS.bundleID)
            // Icon paths resolve against projectDir, one per platform extension, all from the
            // single name icon.
            assertEquals(
                listOf("icon.ico", "icon.png", "icon.icns").map { File(projectDir, "src/jvmMain/resources/$it") },
                listOf(windows.iconFile, linux.iconFile, macOS.iconFile).map { it.get().asFile },
            )
        }
    }

    @Test
    fun `the Compose desktop application is configured when its plugin came first`() {
        // The plugin is already applied, so withPlugin runs the configuration at once and the
        // results can be read right away.
        project.pluginManager.apply(PluginIds.COMPOSE_MULTIPLATFORM)
        project.defaultComposeDesktopApplication(mainClassName = "org.example.App", proguard = true)
        assertEquals("org.example.App", application.mainClass)
        assertEquals(true, application.buildTypes.release.proguard.isEnabled.get())
        // Without an icon name no platform gets an icon file.
        with(application.nativeDistributions) {
            assertEquals(listOf(false, false, false), listOf(windows.iconFile, linux.iconFile, macOS.iconFile).map { it.isPresent })
        }
    }

    @Test
    fun `the license data task is in group build unless set, and its output goes through post-processing unchanged but for clashing names`() {
        val repository = File(projectDir, "repository")
        // Both POMs use the name Core, so the names clash and post-processing must rename both
        // libraries.
        listOf("org.example:alpha", "org.other:beta").forEach { installLibrary(repository, it, "Core") }
        project.pluginManager.apply(PluginIds.JAVA)
        project.pluginManager.apply(PluginIds.ABOUT_LIBRARIES)
        project.repositories.maven { setUrl(repository) }
        listOf("org.example:alpha:1.0", "org.other:beta:1.0").forEach { project.dependencies.add("implementation", it) }

        val task = project.tasks.register("generateLicenseData", GenerateLicenseDataTask::class.java).get()
        assertEquals("build", task.group)
        task.group = "documentation"
        assertEquals("documentation", task.group)

        val generated = File(projectDir, "build/aboutlibraries.json")
        // generated.path is absolute, so file() keeps it and the task writes into
        // build/aboutlibraries.json.
        task.configureOutputFile(project.provider { project.layout.projectDirectory.file(generated.path) })
        task.offlineMode.set(true)
        // configure and then action are called by hand in this order, as no task graph runs them;
        // action writes the file.
        task.configure()
        task.action()

        val input = Json.parseToJsonElement(generated.readText()).jsonObject
        // Builds the expected output: the generated file with each name replaced by the part of
        // uniqueId after the first colon, so org.example:alpha becomes alpha, and nothing else
        // changed.
        val renamed = JsonObject(input + ("libraries" to JsonArray(input.getValue("libraries").jsonArray.map { library ->
            val uniqueId = library.jsonObject.getValue("uniqueId").jsonPrimitive.content
            JsonObject(library.jsonObject + ("name" to JsonPrimitive(uniqueId.substringAfter(':'))))
        })))
        // Checks both libraries came through, so the equality below cannot pass on an empty list.
        assertEquals(2, renamed.getValue("libraries").jsonArray.size)
        assertEquals(renamed, project.postProcessLicenses(generated))
    }

    /**
     * Core is shared by a:x, b:y and c:z, so they become x, y and z; Solo is unique and keeps its
     * name, and the two unnamed libraries are not treated as a clash. The filter then drops y, a
     * name that exists only after renaming, which shows renaming comes first.
     */
    @Test
    fun `names used more than once become the last part of the unique id before the filter drops libraries`() {
        val library = { id: String, name: String? ->
            """{"uniqueId":"$id","artifactVersion":"1.0"${name?.let { ""","name":"$it"""" } ?: ""},"licenses":["MIT"]}"""
        }
        val input = File(projectDir, "licenses.json")
        input.writeText(
            """{"libraries":[${listOf(library("a:x", "Core"), library("b:y", "Core"), library("c:z", "Core"), library("d:w", null), library("e:v", null), library("f:u", "Solo")).joinToString(",")}],
               "licenses":{"MIT":{"hash":"MIT","name":"MIT License"}}}"""
        )
        val output = project.postProcessLicenses(input) { it.name != "y" }
        val expected = """{"libraries":[${listOf(library("a:x", "x"), library("c:z", "z"), library("d:w", null), library("e:v", null), library("f:u", "Solo")).joinToString(",")}],
                          "licenses":{"MIT":{"hash":"MIT","name":"MIT License"}}}"""
        assertEquals(Json.parseToJsonElement(expected), output)
    }

    @Test
    fun `each plugin id applies a plugin`() {
        val ids = listOf(
            PluginIds.JAVA, PluginIds.MAVEN_PUBLISH, PluginIds.ABOUT_LIBRARIES, PluginIds.KOTLIN_JVM,
            PluginIds.KOTLIN_MULTIPLATFORM, PluginIds.KOTLINX_KOVER, PluginIds.ANDROID_LIBRARY,
            PluginIds.ANDROID_APPLICATION, PluginIds.VANNIKTECH_MAVEN_PUBLISH, PluginIds.COMPOSE_COMPILER,
            PluginIds.COMPOSE_MULTIPLATFORM,
        )
        // Each id gets its own project in a subdirectory named after it, so plugins cannot affect
        // each other; comparing lists shows which ids did not register.
        val applied = ids.filter { id ->
            val project = ProjectBuilder.builder().withProjectDir(File(projectDir, id)).build()
            project.pluginManager.apply(id)
            project.pluginManager.hasPlugin(id)
        }
        assertEquals(ids, applied)
    }
}

/** A library with a POM that names it, its license, developer, organization and source. */
private fun installLibrary(repository: File, module: String, name: String) {
    val (group, artifact) = module.split(":")
    // Maven layout: org.example:alpha goes to org/example/alpha/1.0.
    val dir = File(repository, "${group.replace('.', '/')}/$artifact/1.0").apply { mkdirs() }
    File(dir, "$artifact-1.0.jar").writeBytes(ByteArray(0))
    File(dir, "$artifact-1.0.pom").writeText(
        """
        <project>
          <modelVersion>4.0.0</modelVersion>
          <groupId>$group</groupId><artifactId>$artifact</artifactId><version>1.0</version>
          <name>$name</name><description>$artifact library</description><url>https://$artifact.example</url>
          <licenses><license><name>Apache License 2.0</name><url>https://www.apache.org/licenses/LICENSE-2.0</url></license></licenses>
          <developers><developer><name>Dev One</name></developer></developers>
          <organization><name>Org</name><url>https://org.example</url></organization>
          <scm><url>https://scm.example/$artifact</url></scm>
        </project>
        """.trimIndent()
    )
}
