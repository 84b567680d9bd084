/*
 * Exposes authViewModel.clearRegisterFeedback() as a plain () -> Unit callback object.
 */
package com.aldenor.app

import com.aldenor.app.ui.AuthViewModel

internal class ClearRegisterFeedback(private val authViewModel: AuthViewModel) : () -> Unit { override fun invoke() = authViewModel.clearRegisterFeedback() }
