/*
 * Configures a Compose desktop application for this Gradle project: release ProGuard, main class
 * and native packages for Windows, Linux and macOS. Name, id and version default to the project's
 * name, group and version. The caller's applicationConfig runs last, so it can override anything
 * set here.
 */
package de.taldevel.conventions

import org.gradle.api.Project
import org.gradle.kotlin.dsl.configure
import org.jetbrains.compose.ComposeExtension
import org.jetbrains.compose.desktop.DesktopExtension
import org.jetbrains.compose.desktop.application.dsl.JvmApplication
import org.jetbrains.compose.desktop.application.dsl.TargetFormat

fun Project.defaultComposeDesktopApplication(
    appName: String = name,
    appId: String = group.toString(),
    appVersion: String = version.toString(),
    appVendor: String = "Example Vendor",
    appDescription: String? = null,
    iconFileName: String? = null,
    mainClassName: String = "${group}.MainKt",
    proguard: Boolean = false,
    applicationConfig: JvmApplication.() -> Unit = {}
) = pluginManager.withPlugin("org.jetbrains.compose") {
    // Runs only through withPlugin, so nothing is configured unless the Compose plugin is applied,
    // whether it is applied before or after this call.
    extensions.configure<ComposeExtension>("compose") {
        extensions.configure<DesktopExtension> {
            application {
                buildTypes.release.proguard {
                    isEnabled.set(proguard)
                }
                mainClass = mainClassName
                nativeDistributions {
                    // Every TargetFormat entry is requested, so packaging covers all formats the
                    // plugin knows.
                    targetFormats(*TargetFormat.entries.toTypedArray())
                    vendor = appVendor
                    description = appDescription
                    packageName = appName
                    packageVersion = appVersion
                    windows {
                        // Each platform's icon path joins iconFileName with that platform's
                        // extension (.ico, .png, .icns) under src/jvmMain/resources; without it none is set.
                        iconFileName?.let { iconFile.set(project.file("src/jvmMain/resources/$it.ico")) }
                        exePackageVersion = appVersion
                        msiPackageVersion = appVersion
                        menu = true
                    }
                    linux {
                        iconFileName?.let { iconFile.set(project.file("src/jvmMain/resources/$it.png")) }
                        debMaintainer = appVendor
                        debPackageVersion = appVersion
                        // Hyphens become dots, e.g. 1.2.0-rc1 becomes 1.2.0.rc1, because RPM
                        // versions may not contain hyphens.
                        rpmPackageVersion = appVersion.replace('-', '.')
                    }
                    macOS {
                        iconFileName?.let { iconFile.set(project.file("src/jvmMain/resources/$it.icns")) }
                        bundleID = appId
                        dockName = appName
                        packageBuildVersion = appVersion
                        dmgPackageVersion = appVersion
                        pkgPackageVersion = appVersion
                        pkgPackageBuildVersion = appVersion
                    }
                }
                applicationConfig()
            }
        }
    }
}
