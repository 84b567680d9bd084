/*
 * Renders the cover picker label, worded by whether the shared cover URI state is set.
 */
package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CoverLabelContent(
    private val coverUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null URI asks for an optional cover, and any URI offers to change it.
        Text(
            if (coverUri.value != null) "已选封面，点击更换" else "选择封面图（选填）"
        )
    }
}
