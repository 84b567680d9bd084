/*
 * Exposes authViewModel.clearLoginError() as a plain () -> Unit callback object.
 */
package com.aldenor.app

import com.aldenor.app.ui.AuthViewModel

internal class ClearLoginError(private val authViewModel: AuthViewModel) : () -> Unit { override fun invoke() = authViewModel.clearLoginError() }
