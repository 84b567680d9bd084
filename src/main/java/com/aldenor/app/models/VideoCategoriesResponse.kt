/*
 * Wraps a JSON categories array of Category entries; the list is nullable.
 */
package com.aldenor.app.models

data class VideoCategoriesResponse(
    val categories: List<Category>?
)
