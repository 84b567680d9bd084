/*
 * Loads the home payload once and keeps each of the four song sections, with its expanded flag, in
 * its own state holder. Those holders go to HomeSectionsContent to build the list. A load error
 * shows as a line above the list. HomeHeroBlock and CollapsibleSectionHeader are internal pieces
 * for a banner and a tappable section title.
 */
package com.aldenor.app.ui.home

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.Song
import com.aldenor.app.ui.theme.AppLayoutMetrics
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.LocalAppTheme
import com.aldenor.app.ui.theme.themeUploadUrl
import java.util.concurrent.CancellationException

/** 首页：GET api/home?client=app，Banner 之后是热门、新歌、独家与 AI 四个可折叠分区。 */
@Composable
fun HomeScreen(
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    val theme = LocalAppTheme.current
    val ctx = LocalContext.current
    val metrics = LocalAppLayoutMetrics.current
    // The theme may be null, so the logo path reaches themeUploadUrl as a nullable value.
    val logoUrl = theme?.logoPath.themeUploadUrl()
    // Held as MutableState objects rather than delegated values, so they can be passed down whole
    // and read when used.
    val hotSongs = remember { mutableStateOf(emptyList<Song>()) }
    val newSongs = remember { mutableStateOf(emptyList<Song>()) }
    val exclusiveSongs = remember { mutableStateOf(emptyList<Song>()) }
    val aiSongs = remember { mutableStateOf(emptyList<Song>()) }
    // All four sections start expanded; the flags last only while this composable stays in
    // composition.
    val hotExpanded = remember { mutableStateOf(true) }
    val newExpanded = remember { mutableStateOf(true) }
    val exclusiveExpanded = remember { mutableStateOf(true) }
    val aiExpanded = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // With a Unit key, the request runs once per entry into composition and is not retried on
    // failure.
    LaunchedEffect(Unit) {
        try {
            val r = ApiClient.api.home("app")
            val body = r.body()
            // Both checks are needed. A 2xx reply with a null body falls to the else branch and
            // shows 加载失败（HTTP 200） unless backendErrorMessage supplies a message.
            if (r.isSuccessful && body != null) {
                // Missing sections become empty lists rather than failing the whole page.
                hotSongs.value = body.hotSongs.orEmpty()
                newSongs.value = body.newSongs.orEmpty()
                exclusiveSongs.value = body.exclusiveSongs.orEmpty()
                aiSongs.value = body.aiSongs.orEmpty()
            } else {
                error.value = r.backendErrorMessage() ?: "加载失败（HTTP ${r.code()}）"
            }
        } catch (e: CancellationException) {
            // Rethrown so leaving the screen cancels the request quietly.
            throw e
        } catch (e: Exception) {
            // On any other exception the lists stay empty and only the message shows.
            error.value = "网络错误: ${e.message}"
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        error.value?.let {
            // This padding applies the horizontal metric on all four sides.
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(metrics.horizontalPadding))
        }
        // The content is built from the state holders, not from their current values.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = metrics.horizontalPadding, vertical = metrics.verticalContentPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = HomeSectionsContent(
                theme, logoUrl, ctx, metrics,
                hotSongs, hotExpanded, onSongClick, favoriteIds, onToggleFavorite,
                newSongs, newExpanded, exclusiveSongs, exclusiveExpanded, aiSongs, aiExpanded,
            ),
        )
    }
}

/** Banner：Logo（有则显示）与主题的标题、副标题（非空才显示）。 */
@Composable
internal fun HomeHeroBlock(
    logoUrl: String?,
    ctx: Context,
    metrics: AppLayoutMetrics,
    title: String,
    subtitle: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = metrics.verticalContentPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Skipped entirely when there is no URL; the image has no content description.
        if (logoUrl != null) {
            AsyncImage(
                model = ImageRequest.Builder(ctx).data(logoUrl).build(),
                contentDescription = null,
                modifier = Modifier.size(metrics.heroLogoSize),
            )
        }
        // An empty title or subtitle emits nothing, so no blank line is reserved.
        if (title.isNotEmpty()) Text(title, style = MaterialTheme.typography.titleLarge)
        if (subtitle.isNotEmpty()) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 分区标题行：点击整行折叠 / 展开。 */
@Composable
internal fun CollapsibleSectionHeader(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before padding, so the 4 dp vertical padding is part of the tap target.
    Row(
        modifier = modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the free width, so the arrow icon sits at the end.
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        // ExpandLess shows while the section is open, ExpandMore while it is collapsed.
        Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
    }
}
