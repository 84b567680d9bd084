package com.aldenor.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongItem

class HomeSongItemContent(
    private val items: List<Song>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val favoriteIds: Set<String>,
    private val onFavoriteToggle: (Song) -> Unit,
    private val exclusiveSongs: MutableState<List<Song>>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark which of the scope and index arguments changed since the last composition.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body runs unless the composer can skip and the dirty flags match. A skipped item
        // keeps its previous output.
        if (!((dirty and 147) == 146 && composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // index must lie within items, otherwise this throws before any group is opened.
            val songActual = items[index]
            composer.startReplaceGroup(234918767)
            composer.startReplaceGroup(-685156279)
            // The click lambda is rebuilt only when the callback or the song changes. The song
            // list is not a key.
            val invalid = composer.changed(onSongClick) or composer.changed(songActual)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Companion.Empty) {
                // The list is read at click time, so the click always gets the current exclusive
                // songs.
                onClick = { onSongClick(songActual, exclusiveSongs.value) }

                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Favorite state is recomputed on every composition by looking up the song id in
            // favoriteIds.
            val isFavorite = songActual.id in favoriteIds
            composer.startReplaceGroup(-685151714)
            val favoriteInvalid = composer.changed(onFavoriteToggle) or composer.changed(songActual)
            var onFavoriteClick = composer.rememberedValue()
            if (favoriteInvalid || onFavoriteClick === Composer.Companion.Empty) {
                onFavoriteClick = { onFavoriteToggle(songActual) }

                composer.updateRememberedValue(onFavoriteClick)
            }
            composer.endReplaceGroup()
            SongItem(
                songActual,
                onClick as Function0<Unit>,
                isFavorite,
                onFavoriteClick as Function0<Unit>,
                false,
                composer,
                (dirty and 14) shr 3 and 14,
                16
            )
            // Closes the group opened before the click lambda and must stay paired with that start
            // call.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
