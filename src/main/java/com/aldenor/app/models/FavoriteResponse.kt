/*
 * Holds a single nullable favorited flag decoded from JSON.
 */
package com.aldenor.app.models

data class FavoriteResponse(
    val favorited: Boolean?
)
