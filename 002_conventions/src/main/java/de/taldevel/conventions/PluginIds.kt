/*
 * Groups plugin id strings as compile-time constants, so build logic can name each plugin through
 * one shared symbol instead of repeating the literal id at every place it is applied or checked.
 */
package de.taldevel.conventions

/**
 * Constants of standard plugin ids.
 */
object PluginIds {
    const val JAVA = "java"
    const val MAVEN_PUBLISH = "maven-publish"
    const val ABOUT_LIBRARIES = "com.mikepenz.aboutlibraries.plugin"
    const val KOTLIN_JVM = "org.jetbrains.kotlin.jvm"
    const val KOTLIN_MULTIPLATFORM = "org.jetbrains.kotlin.multiplatform"
    const val KOTLINX_KOVER = "org.jetbrains.kotlinx.kover"
    const val ANDROID_LIBRARY = "com.android.library"
    const val ANDROID_APPLICATION = "com.android.application"
    const val VANNIKTECH_MAVEN_PUBLISH = "com.vanniktech.maven.publish"
    const val COMPOSE_COMPILER = "org.jetbrains.kotlin.plugin.compose"
    const val COMPOSE_MULTIPLATFORM = "org.jetbrains.compose"
}
