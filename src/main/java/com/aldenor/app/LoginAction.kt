/*
 * Adapts authViewModel.login to a (username, password, onSuccess) function type, passing onSuccess
 * through unchanged.
 */
package com.aldenor.app

import com.aldenor.app.ui.AuthViewModel

internal class LoginAction(private val authViewModel: AuthViewModel) : (String, String, () -> Unit) -> Unit { override fun invoke(username: String, password: String, onSuccess: () -> Unit) = authViewModel.login(username, password, onSuccess) }
