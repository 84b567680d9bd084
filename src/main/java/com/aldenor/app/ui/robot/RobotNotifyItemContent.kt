/*
 * Draws one notification row for a lazy list, as an item-content function that is called with the
 * item scope and an index into items. It takes the entry at that index, tints the row by its read
 * state and stacks the timestamp, title and body. A click on the row is handled by
 * RobotNotificationClick, which is built from onItemClick and that entry.
 */
package com.aldenor.app.ui.robot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.RobotNotificationItem
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import com.aldenor.app.ui.theme.themedGlassSurfaceColor

internal class RobotNotifyItemContent(
    private val items: List<RobotNotificationItem>,
    private val onItemClick: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list must pass only indices below items.size.
        val n = items[index]
        // A null isRead counts as unread, so only an explicit true gets the read styling.
        val read = n.isRead == true
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = RobotNotificationClick(onItemClick, n)),
            shape = RoundedCornerShape(10.dp),
            color = if (read) {
                // Read rows get a faint glass surface, while unread rows get a light primary tint.
                themedGlassSurfaceColor(0.28f)
            } else {
                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
            },
            border = BorderStroke(1.dp, themedGlassOutlineColor(0.14f)),
        ) {
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                // Shows createdAt with every T replaced by a space, cut to 16 characters, so
                // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm; a null gives an empty line.
                Text(
                    (n.createdAt ?: "").replace("T", " ").take(16),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Null title and content show as empty text, and are clipped to two and four lines
                // with an ellipsis.
                Text(
                    n.title ?: "",
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    n.content ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
