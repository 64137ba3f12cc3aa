/*
 * Serializable holder for an organization's optional name and URL, both defaulting to null.
 */
package de.taldevel.conventions

import kotlinx.serialization.Serializable

@Serializable
data class Organization(
    /**
     * Organization name
     */
    var name: String? = null,

    /**
     * Organization URL
     */
    var url: String? = null,
)
