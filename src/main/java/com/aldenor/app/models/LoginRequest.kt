/*
 * Pairs a username with a password; equality compares both values.
 */
package com.aldenor.app.models

data class LoginRequest(
    val username: String,
    val password: String
)
