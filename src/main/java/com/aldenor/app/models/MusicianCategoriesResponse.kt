/*
 * Category list reply, where the list itself may be null.
 */
package com.aldenor.app.models

data class MusicianCategoriesResponse(val categories: List<MusicianCategoryDto>?)
