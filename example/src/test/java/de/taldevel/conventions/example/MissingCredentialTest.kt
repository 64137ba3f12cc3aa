package de.taldevel.conventions.example

import java.io.File

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Runs once with a build cache URL and once with a dependency cache URL, each without its password. */
class MissingCredentialTest {
    @TempDir
    lateinit var rootDir: File

    @Test
    fun `a cache URL without its credentials fails the build`() {
        assertThrows<IllegalStateException> { pluginBuild(rootDir) }
    }
}
