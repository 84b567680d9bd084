package com.aldenor.app.ui.local

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.aldenor.app.models.Song

internal class SongListBuilder(
    private val displayTracks: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // count, key, contentType and itemContent all read displayTracks, so an index valid for
        // one is valid for all.
        lazyColumn.items(
            count = displayTracks.size,
            key = IndexedKey(SongUriKey, displayTracks),
            contentType = IndexedContentType(NoContentType, displayTracks),
            itemContent = composableLambdaInstance(
                -632812321,
                true,
                SongItemContent(displayTracks, onSongClick, displayTracks),
            ) as @Composable LazyItemScope.(Int) -> Unit,
        )
    }
}
