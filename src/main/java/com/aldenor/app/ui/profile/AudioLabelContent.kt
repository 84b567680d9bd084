/*
 * Renders the audio picker label, worded by whether the shared URI state holds a file.
 */
package com.aldenor.app.ui.profile

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AudioLabelContent(
    private val audioUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            if (audioUri.value != null) "已选音频，点击更换" else "选择音频文件 *"
        )
    }
}
