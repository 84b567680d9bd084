/*
 * Draws one chat message as a rounded, tinted bubble with a small caption under it showing the
 * time and role. The role decides the bubble's alignment, colour and label, and only "user"
 * messages align to the end side.
 */
package com.aldenor.app.ui.robot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.RobotChatMessageDto
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

@Composable
internal fun LazyItemScope.RobotChatItem(items: List<Any>, index: Int) {
    // Every entry of items must be a RobotChatMessageDto, or this cast throws; a null role is
    // treated as empty.
    val dto = items[index] as RobotChatMessageDto
    val role = dto.role ?: ""
    // Only "admin" and "bot" get their own labels; any other role, including "user" and empty,
    // gets the default label.
    val roleLabel = when (role) {
        "admin" -> "客服"
        "bot" -> "AI助手"
        else -> "我"
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (role == "user") Alignment.End else Alignment.Start
    ) {
        // Roles other than admin, user and bot fall back to the themed glass surface colour.
        val bubbleColor = when (role) {
            "admin" -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.22f)
            "user" -> MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
            "bot" -> MaterialTheme.colorScheme.secondary.copy(alpha = 0.20f)
            else -> themedGlassSurfaceColor(alpha = 0.32f)
        }
        val outline = themedGlassOutlineColor(alpha = 0.10f)
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = bubbleColor,
            border = BorderStroke(1.dp, outline)
        ) {
            RobotChatMessageText(dto)
        }
        // The last eight characters are read as hh:mm:ss and the first five are kept, so a value
        // ending "T13:45:30" shows "13:45"; a null timestamp gives an empty time.
        val timeLabel = dto.createdAt.orEmpty().replace("T", " ").takeLast(8).take(5)
        Text(
            "$timeLabel ${roleLabel}",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
