/*
 * Fills the submit button with a small spinner while the shared submitting flag is true, otherwise
 * with its label.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 提交按钮：提交中显示加载，否则显示「提交上传」。
 */
internal class SubmitButtonContent(private val submitting: MutableState<Boolean>) {

    @Composable
    operator fun RowScope.invoke() {
        // Reading the state here makes this content recompose whenever the flag flips, swapping
        // spinner and text.
        if (submitting.value) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            Text("提交上传")
        }
    }
}
