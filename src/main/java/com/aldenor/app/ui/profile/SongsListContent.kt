/*
 * Fills a LazyColumn with one row per song, followed by a single earnings item. The song list is
 * read once per invocation, and the key, content-type and row adapters all share that one list, so
 * their indices agree.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.MusicianEarningMonthDto
import com.aldenor.app.models.MusicianSongDto

/**
 * LazyColumn 内容块：items(...) 渲染歌曲行，
 * 之后接一个 item——月对账区（Spacer + Divider + 月对账列表 / 空态文案）。
 */
internal class SongsListContent(
    private val songs: MutableState<List<MusicianSongDto>>,
    private val onOpenSong: (Int) -> Unit,
    private val months: MutableState<List<MusicianEarningMonthDto>>,
    private val earnName: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Because the state is read once here, every adapter indexes the same list even if the
        // state is replaced later.
        val listSongs: List<MusicianSongDto> = songs.value
        val songRowItem = SongRowItem(listSongs, onOpenSong)
        val earningSection = EarningSection(months, earnName)
        // Keys come from song ids, and the content type is null for every row.
        scope.items(
            count = listSongs.size,
            key = ItemKeyWrapper(SongIdSelector, listSongs),
            contentType = ItemContentTypeWrapper(NullContentType, listSongs),
            itemContent = { index -> songRowItem(index) },
        )
        // Added after all song rows, so the earnings section always comes last, even when there
        // are no songs.
        scope.item {
            earningSection()
        }
    }
}
