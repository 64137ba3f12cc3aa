/*
 * Reads CI environment variables to detect a CI run and a release tag.
 */
package de.taldevel.conventions

object CI {
    @Suppress("unused")
    fun isCI() = System.getenv("CI") != null

    @Suppress("unused")
    fun isRelease(): Boolean {
        val ciTag = System.getenv("CI_COMMIT_TAG")
        // Matches tags starting with v plus three numbers, such as v1.2.3-rc1.
        return ciTag != null && ciTag.matches(Regex("^v\\d+\\.\\d+\\.\\d+.*"))
    }
}
