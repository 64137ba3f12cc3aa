/*
 * Sets each project's kotlin.native.jvmArgs extra property to JVM flags chosen by the Java version
 * running Gradle, joined with spaces.
 */
package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.JavaVersion
import org.gradle.api.Project
import org.gradle.kotlin.dsl.extra

object NativeJvmArgsAction : Action<Project> {
    override fun execute(project: Project) {
        with(project.extra) {
            val jvmArgs = mutableListOf<String>()
            val javaVersion = JavaVersion.current()
            // The flags build up. On Java 23 or later both flags are added, giving
            // "--enable-native-access=ALL-UNNAMED --sun-misc-unsafe-memory-access=allow", and
            // below Java 17 the property is an empty string.
            if (javaVersion.isCompatibleWith(JavaVersion.VERSION_17)) {
                jvmArgs.add("--enable-native-access=ALL-UNNAMED")
            }
            if (javaVersion.isCompatibleWith(JavaVersion.VERSION_23)) {
                jvmArgs.add("--sun-misc-unsafe-memory-access=allow")
            }
            set("kotlin.native.jvmArgs", jvmArgs.joinToString(" "))
        }
    }
}
