/*
 * A selectable option that pairs a stored value with its display label.
 */
package com.aldenor.app.models

data class MusicianHomeSectionOption(val value: String?, val label: String?)
