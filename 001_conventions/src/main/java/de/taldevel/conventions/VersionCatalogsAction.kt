/*
 * Creates the sharedLibs version catalog from the shared catalog artifact, whose version is the
 * plugin's conventionsVersion, so the catalog matches the plugin release.
 */
package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.initialization.resolve.MutableVersionCatalogContainer

class VersionCatalogsAction(
    private val outer: C2XSettingsPlugin
) : Action<MutableVersionCatalogContainer> {
    override fun execute(versionCatalogs: MutableVersionCatalogContainer) {
        versionCatalogs.create("sharedLibs") {
            from("de.taldevel.conventions:c2x-shared-catalog:${outer.conventionsVersion}")
        }
    }
}
