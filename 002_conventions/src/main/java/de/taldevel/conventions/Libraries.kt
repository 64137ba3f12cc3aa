/*
 * Serializable model of the license JSON that the AboutLibraries task writes. Fields that no code
 * here reads stay as JSON, so a file read and written again keeps all that it held.
 */
package de.taldevel.conventions

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Reads and writes the license JSON; fields left null are not written.
 */
val json = Json { explicitNulls = false }

@Serializable
data class Libraries(
    var libraries: List<Library>,
    val licenses: JsonElement? = null,
    val metadata: JsonElement? = null,
)

@Serializable
data class Library(
    val uniqueId: String,
    val artifactVersion: String? = null,
    var name: String? = null,
    val description: String? = null,
    val website: String? = null,
    val developers: JsonElement? = null,
    val organization: Organization? = null,
    val scm: JsonElement? = null,
    val licenses: JsonElement? = null,
    val funding: JsonElement? = null,
    val tag: String? = null,
    val associated: JsonElement? = null,
)
