/*
 * Text field change handler that stores each new description keyword in shared state.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

internal class DescKeywordChangeAction(private val descKeyword: MutableState<String>)
: (String) -> Unit {
    override fun invoke(it: String) {
        descKeyword.value = it
    }
}
