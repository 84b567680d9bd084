/*
 * Builds the home screen's lazy list by appending items to a LazyListScope each time the object is
 * invoked: an optional hero block first, then four song sections in a fixed order (hot, new,
 * exclusive, AI). A section is added only when its song list state is non-empty. It then emits a
 * header item, and it emits one row per song only while its expanded flag is true. Because the
 * class is itself a function of LazyListScope, an instance can be passed wherever a list-building
 * lambda is expected.
 */
package com.aldenor.app.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.aldenor.app.models.Song
import com.aldenor.app.models.Theme
import com.aldenor.app.ui.theme.AppLayoutMetrics

/**
 * Each section has a paired list state and expanded state shared with the caller; the headers
 * write back to the expanded states, while this class only reads the song lists.
 */
internal class HomeSectionsContent(
    private val theme: Theme?,
    private val logoUrl: String?,
    private val ctx: Context,
    private val metrics: AppLayoutMetrics,
    private val hotSongsState: MutableState<List<Song>>,
    private val hotExpandedState: MutableState<Boolean>,
    private val onSongClick: (Song, List<Song>) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavoriteToggle: (Song) -> Unit,
    private val newSongsState: MutableState<List<Song>>,
    private val newExpandedState: MutableState<Boolean>,
    private val exclusiveSongsState: MutableState<List<Song>>,
    private val exclusiveExpandedState: MutableState<Boolean>,
    private val aiSongsState: MutableState<List<Song>>,
    private val aiExpandedState: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // Trimming means a title of only spaces counts as empty, so it neither shows text nor
        // turns on the hero.
        val heroTitle = theme?.heroTitle?.trim().orEmpty()
        val heroSubtitle = theme?.heroSubtitle?.trim().orEmpty()
        // Any one of the three is enough; a null theme with a non-null logo URL still gets a hero,
        // with an empty title and subtitle.
        val hasHero = logoUrl != null ||
            heroTitle.isNotEmpty() ||
            heroSubtitle.isNotEmpty()
        if (hasHero) {
            listScope.item {
                HomeHeroBlock(
                    logoUrl = logoUrl,
                    ctx = ctx,
                    metrics = metrics,
                    title = heroTitle,
                    subtitle = heroSubtitle
                )
            }
        }

        // A missing or blank theme title falls back to the built-in label, and a non-blank one is
        // used untrimmed.
        val hotLabel = theme?.sectionTitle?.takeIf { it.isNotBlank() } ?: "热门推荐"
        val newLabel = theme?.newSectionTitle?.takeIf { it.isNotBlank() } ?: "歌曲上新"
        val exclusiveLabel = theme?.exclusiveSectionTitle?.takeIf { it.isNotBlank() } ?: "独家推荐"
        val aiLabel = theme?.aiSectionTitle?.takeIf { it.isNotBlank() } ?: "AI 歌曲"

        // 热门推荐
        if (hotSongsState.value.isNotEmpty()) {
            listScope.item {
                CollapsibleSectionHeader(
                    title = hotLabel,
                    expanded = hotExpandedState.value,
                    onToggle = { hotExpandedState.value = !hotExpandedState.value }
                )
            }
            // When collapsed, only the header stays in the list, so the section takes one item
            // instead of one plus its song count.
            if (hotExpandedState.value) {
                // The list is read once so that the item count and every row index refer to the
                // same list.
                val snap = hotSongsState.value
                // Rows come from the list read here, while each row's playback list is read from
                // the state when the row is clicked.
                listScope.items(snap.size) { index ->
                    HotSongItems(snap, onSongClick, favoriteIds, onFavoriteToggle, hotSongsState)(this, index)
                }
            }
        }

        // 歌曲上新
        if (newSongsState.value.isNotEmpty()) {
            listScope.item {
                CollapsibleSectionHeader(
                    title = newLabel,
                    expanded = newExpandedState.value,
                    onToggle = { newExpandedState.value = !newExpandedState.value }
                )
            }
            if (newExpandedState.value) {
                val snap = newSongsState.value
                listScope.items(snap.size) { index ->
                    NewSongItems(snap, onSongClick, favoriteIds, onFavoriteToggle, newSongsState)(this, index)
                }
            }
        }

        // 独家推荐
        if (exclusiveSongsState.value.isNotEmpty()) {
            // This header takes the whole expanded state rather than a value and a toggle
            // callback.
            listScope.item { ExclusiveHeaderItem(exclusiveLabel, exclusiveExpandedState)(this) }
            if (exclusiveExpandedState.value) {
                val snap = exclusiveSongsState.value
                listScope.items(snap.size) { index ->
                    ExclusiveSongItems(snap, onSongClick, favoriteIds, onFavoriteToggle, exclusiveSongsState)(this, index)
                }
            }
        }

        // AI 歌曲
        if (aiSongsState.value.isNotEmpty()) {
            listScope.item { AiHeaderItem(aiLabel, aiExpandedState)(this) }
            if (aiExpandedState.value) {
                val snap = aiSongsState.value
                listScope.items(snap.size) { index ->
                    AiSongItems(snap, onSongClick, favoriteIds, onFavoriteToggle, aiSongsState)(this, index)
                }
            }
        }
    }

}
