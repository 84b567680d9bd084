/*
 * Emits the extra dropdown's items: a clear-SAF item that is always shown, and a clear-session
 * item shown only while sessionPicked holds songs. Both actions share extraMenuOpen, so either
 * choice closes the menu.
 */
package com.aldenor.app.ui.local

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.aldenor.app.models.Song

internal class DropdownContent(
    private val ctx: Context,
    private val extraMenuOpen: MutableState<Boolean>,
    private val folderTracks: MutableState<List<Song>>,
    private val sessionPicked: MutableState<List<Song>>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        DropdownMenuItem(
            text = { Text(text = "Quitar seleccion SAF") },
            onClick = ClearSafSelection(ctx, extraMenuOpen, folderTracks),
        )
        // Reading sessionPicked.value here makes the second item appear or vanish on recomposition
        // as the list changes.
        if (sessionPicked.value.isNotEmpty()) {
            DropdownMenuItem(
                text = { Text(text = "Quitar cola de sesion (MediaStore)") },
                onClick = remember { ClearSessionPicked(extraMenuOpen, sessionPicked) },
            )
        }
    }
}
