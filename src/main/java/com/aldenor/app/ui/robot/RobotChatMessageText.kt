/*
 * Shows a message's content as medium body text, padded inside the chat bubble that draws it; null
 * content is shown as an empty string.
 */
package com.aldenor.app.ui.robot

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.RobotChatMessageDto

@Composable
internal fun RobotChatMessageText(dto: RobotChatMessageDto) {
    Text(
        dto.content ?: "",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}
