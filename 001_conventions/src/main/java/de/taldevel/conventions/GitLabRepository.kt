/*
 * Describes one registry project and the single group it may serve; requiresAuth defaults to
 * false.
 */
package de.taldevel.conventions

data class GitLabRepository(
    val projectId: String,
    val group: String,
    val requiresAuth: Boolean = false,
)
