/*
 * Carries a user's id, username and nickname; each may be null.
 */
package com.aldenor.app.models

data class UserInfo(
    val id: Int? = null,
    val username: String?,
    val nickname: String? = null
)
