/*
 * Configures Compose desktop native packaging for one app from the values passed to its
 * constructor. Gradle calls execute with the distributions block, which gets the DMG, MSI, DEB and
 * RPM formats and the shared vendor, description, package name and version.
 */
package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.Project
import org.jetbrains.compose.desktop.application.dsl.JvmApplicationDistributions
import org.jetbrains.compose.desktop.application.dsl.TargetFormat

internal class NativeDistributionsAction(
    private val appVendor: String,
    private val appDescription: String,
    private val appName: String,
    private val appVersion: String,
    private val project: Project,
    private val iconFileName: String,
    private val appId: String,
) : Action<JvmApplicationDistributions> {

    override fun execute(nativeDistributions: JvmApplicationDistributions) {
        with(nativeDistributions) {
            targetFormats(TargetFormat.Dmg, TargetFormat.Msi, TargetFormat.Deb, TargetFormat.Rpm)
            vendor = appVendor
            description = appDescription
            packageName = appName
            packageVersion = appVersion
            // Each platform block goes to its own action: Windows needs only the project, icon and
            // version, Linux also the vendor, and macOS also the app id and name.
            windows(WindowsDistributionAction(project, iconFileName, appVersion))
            linux(LinuxDistributionAction(project, iconFileName, appVendor, appVersion))
            macOS(MacOsDistributionAction(project, iconFileName, appId, appName, appVersion))
        }
    }
}
