package de.taldevel.conventions

import org.gradle.api.Action
import org.gradle.api.artifacts.repositories.MavenRepositoryContentDescriptor

object GoogleMavenContent : Action<MavenRepositoryContentDescriptor> {
    override fun execute(content: MavenRepositoryContentDescriptor) {
        // Only Android and Google artifacts are looked up in Google's repository.
        with(content) {
            includeGroupAndSubgroups("androidx")
            includeGroupAndSubgroups("com.android")
            includeGroupAndSubgroups("com.google")
        }
    }
}
