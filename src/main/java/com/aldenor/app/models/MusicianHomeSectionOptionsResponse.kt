/*
 * Holds the list of home-section options; the list itself may be null.
 */
package com.aldenor.app.models

data class MusicianHomeSectionOptionsResponse(val options: List<MusicianHomeSectionOption>?)
