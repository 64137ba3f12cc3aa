/*
 * Gradle task that reads license JSON from inputFile and renames libraries whose display names
 * clash. It then drops those rejected by filter and writes the result to outputFile.
 */
package de.taldevel.conventions

import java.io.FileInputStream
import java.nio.file.Files
import javax.inject.Inject

import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream

import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

@CacheableTask
open class PostProcessLicensesTask @Inject constructor(objectFactory: ObjectFactory) : DefaultTask() {

    @get:InputFile
    @get:PathSensitive(PathSensitivity.ABSOLUTE)
    val inputFile: RegularFileProperty = objectFactory.fileProperty()

    @get:OutputFile
    val outputFile: RegularFileProperty = objectFactory.fileProperty()

    /**
     * Gradle ignores internal properties in up-to-date and cache checks, so changing this
     * predicate alone does not rerun the task; by default every library is kept.
     */
    @Internal
    var filter: (Library) -> Boolean = { true }

    @TaskAction
    fun invoke() {
        val file = inputFile.get().asFile
        val input = FileInputStream(file).use {
            json.decodeFromStream<Libraries>(it)
        }

        // A name seen a second time goes into duplicateNames, so a name used three times is still
        // recorded once.
        val names = hashSetOf<String>()
        val duplicateNames = hashSetOf<String>()
        input.libraries.forEach {
            val name = it.name
            // Libraries without a name are never counted or renamed.
            if (name != null) {
                if (names.contains(name)) {
                    duplicateNames.add(name)
                }
                names.add(name)
            }
        }

        // Libraries sharing a name are renamed to the last part of their unique id.
        duplicateNames.forEach { name ->
            input.libraries.filter {
                it.name == name
            }.forEach {
                // A uniqueId such as com.example:core gives the name core. Renaming runs before
                // filtering, so libraries that are later filtered out still count as duplicates.
                it.name = it.uniqueId.split(":").last()
            }
        }

        input.libraries = input.libraries.filter(filter)

        val target = outputFile.get().asFile.toPath()
        // Removes any earlier output before the new JSON is written.
        Files.deleteIfExists(target)
        Files.newOutputStream(target).use {
            json.encodeToStream(Libraries.serializer(), input, it)
        }
    }
}
