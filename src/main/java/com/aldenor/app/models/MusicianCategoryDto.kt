/*
 * One category: a numeric id and an optional display name.
 */
package com.aldenor.app.models

data class MusicianCategoryDto(val id: Int, val name: String?)
