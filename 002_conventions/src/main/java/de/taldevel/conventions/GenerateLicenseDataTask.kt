/*
 * License data generation task that can be placed in any task group.
 */
package de.taldevel.conventions

import com.mikepenz.aboutlibraries.plugin.AboutLibrariesTask

import org.gradle.api.tasks.CacheableTask

@CacheableTask
abstract class GenerateLicenseDataTask : AboutLibrariesTask() {

    /**
     * Holds the group set through setGroup; null until then.
     */
    private var _group: String? = null

    // Falls back to the "build" group when none is set.
    override fun getGroup(): String = _group ?: "build"

    override fun setGroup(group: String?) {
        _group = group
    }
}
