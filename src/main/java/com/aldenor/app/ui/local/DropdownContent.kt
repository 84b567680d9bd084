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
    private val safFromTrees: MutableState<List<Song>>,
    private val sessionPicked: MutableState<List<Song>>,
) {
    @Composable
    operator fun invoke(dropdownScope: ColumnScope) {
        DropdownMenuItem(
            text = { Text(text = "Quitar seleccion SAF") },
            onClick = ClearSafSelection(ctx, extraMenuOpen, safFromTrees),
        )
        DropdownMenuItem(
            text = { Text(text = "Quitar cola de sesion (MediaStore)") },
            onClick = remember { ClearSessionPicked(extraMenuOpen, sessionPicked) },
        )
    }
}
