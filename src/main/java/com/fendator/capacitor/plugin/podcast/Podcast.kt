/*
 * One episode for the player; an empty imageUrl means the episode has no artwork.
 */
package com.fendator.capacitor.plugin.podcast

data class Podcast(
    val url: String,
    val imageUrl: String,
    val title: String,
    val subtitle: String,
)
