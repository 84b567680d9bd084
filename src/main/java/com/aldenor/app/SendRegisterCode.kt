/*
 * Exposes authViewModel.sendRegisterCode(email) as a (String) -> Unit callback object for the
 * email field.
 */
package com.aldenor.app

import com.aldenor.app.ui.AuthViewModel

internal class SendRegisterCode(private val authViewModel: AuthViewModel) : (String) -> Unit { override fun invoke(email: String) = authViewModel.sendRegisterCode(email) }
