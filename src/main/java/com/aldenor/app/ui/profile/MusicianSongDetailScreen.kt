/*
 * Shows one of the musician's own songs, picked by id, with its cover, details and
 * status-dependent actions: play, request takedown and request delete. The screen keeps its state
 * in remembered MutableState holders. A LaunchedEffect calls loadMusicianSongs, which fills
 * allSongs, song and error; the body then shows a spinner, the error, or the song. Two
 * confirmation dialogs sit outside the Scaffold and share reasonDraft and actionBusy, and the same
 * state holders go to their confirm handlers along with the id.
 */
package com.aldenor.app.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.MusicianSongDto
import com.aldenor.app.models.Song
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import com.aldenor.app.ui.theme.themedGlassOutlineColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.TopAppBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicianSongDetailScreen(
    musicianSongId: Int,
    onBack: () -> Unit,
    onPlay: (Song, List<Song>) -> Unit
) {
    // Layout metrics from the composition local; only its horizontalPadding is used, for the
    // scrolling column.
    val m = LocalAppLayoutMetrics.current
    val scope = rememberCoroutineScope()
    // Only loading is a delegated var, because it is only read and written here; the other holders
    // stay as MutableState objects so they can be handed to loadMusicianSongs and the
    // click-handler builders below.
    var loading by remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val song = remember { mutableStateOf<MusicianSongDto?>(null) }
    val allSongs = remember { mutableStateOf<List<MusicianSongDto>>(emptyList()) }
    val showTakedown = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val reasonDraft = remember { mutableStateOf("") }
    val actionBusy = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }

    // Keyed on the id, so a new id reloads. A thrown request shows its error, and finally clears the spinner.
    LaunchedEffect(musicianSongId) {
        loading = true
        try {
            loadMusicianSongs(allSongs, musicianSongId, song, error)
        } catch (e: Exception) {
            // An exception with a null message falls back to a generic network error text.
            error.value = e.message ?: "网络错误"
        } finally {
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("管理详情", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { BackIconContent(onBack)() },
                colors = profileGlassTopBarColors()
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(horizontal = m.horizontalPadding, vertical = 16.dp)
        ) {
            // While loading, only the spinner shows; the song and error branches are skipped, but
            // the toast further down can still appear.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else when {
                // If neither error nor song is set, the when matches no branch and nothing is
                // drawn here.
                error.value != null -> Text(error.value!!, color = MaterialTheme.colorScheme.error)
                song.value != null -> {
                    val row = song.value!!
                    AsyncImage(
                        model = row.cover?.takeIf { it.isNotBlank() },
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(180.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(12.dp))
                    // Title and artist are trimmed first, so null, "" or "   " all show the
                    // placeholder text instead.
                    Text((row.title?.trim().orEmpty().ifBlank { "（无标题）" }), style = MaterialTheme.typography.titleLarge)
                    Text((row.artist?.trim().orEmpty().ifBlank { "—" }), style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(8.dp))
                    Text("状态：${musicianSongStatusLabel(row.status)}", style = MaterialTheme.typography.bodyMedium)
                    Text("分类：${row.categoryName?.trim().orEmpty().ifBlank { "—" }}", style = MaterialTheme.typography.bodySmall)
                    // A missing play count or income shows as 0 rather than "null".
                    Text("播放：${row.playCount ?: 0} · 累计收入：${row.coinEarned ?: 0}", style = MaterialTheme.typography.bodySmall)
                    Text("创建：${CoinLogUi.formatTimeFull(row.createdAt)}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The request reason line and its spacer appear only when the reason has
                    // non-blank text.
                    if (!row.requestReason.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text("申请说明：${row.requestReason}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
                    }
                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider(color = themedGlassOutlineColor(0.12f))
                    Spacer(Modifier.height(16.dp))

                    // Play and takedown are offered only for status "active".
                    if (row.status == "active") {
                        // The play queue is built from allSongs, not just this row: with 5 loaded
                        // rows of which 3 are active, the queue holds those 3. The current row is
                        // active and came from allSongs, so it is part of its own queue.
                        val list = allSongs.value.filter { it.status == "active" }.map { it.toPlayerSong() }
                        Button(
                            onClick = PlaySongClick(onPlay, row.toPlayerSong(), list),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("播放") }
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = OpenTakedownDialog(reasonDraft, showTakedown),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("申请下架") }
                    }
                    // Delete is offered for "active" and "taken_down"; any other status shows no
                    // action buttons at all.
                    if (row.status == "active" || row.status == "taken_down") {
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = OpenDeleteDialog(reasonDraft, showDelete),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("申请删除") }
                    }
                }
            }
            // The toast is drawn whatever the loading or error state, below the rest of the
            // column.
            if (toast.value != null) {
                Spacer(Modifier.height(12.dp))
                Text(toast.value ?: "", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialog is drawn only while song is non-null, because its text reads song.value!!.
    if (showTakedown.value && song.value != null) {
        AlertDialog(
            onDismissRequest = { if (!actionBusy.value) showTakedown.value = false },
            title = { Text("申请下架") },
            text = {
                Column {
                    Text("确定申请下架《${song.value!!.title}》？", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // The takedown and delete dialogs both edit the one reasonDraft state.
                    OutlinedTextField(
                        value = reasonDraft.value,
                        onValueChange = TakedownReasonChange(reasonDraft),
                        label = { Text("原因说明") },
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !actionBusy.value,
                    onClick = ConfirmTakedownClick(
                        scope, actionBusy, song, reasonDraft, showTakedown, toast, allSongs, musicianSongId, error,
                    )
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = DismissTakedownDialog(showTakedown), enabled = !actionBusy.value) { Text("取消") }
            }
        )
    }

    // Same pattern as the takedown dialog: shown only with a loaded song, and not dismissable
    // while actionBusy is true.
    if (showDelete.value && song.value != null) {
        AlertDialog(
            onDismissRequest = { if (!actionBusy.value) showDelete.value = false },
            title = { Text("申请删除") },
            text = {
                Column {
                    Text("删除不可恢复，确定申请删除？", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = reasonDraft.value,
                        onValueChange = DeleteReasonChange(reasonDraft),
                        label = { Text("原因说明") },
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !actionBusy.value,
                    onClick = DeleteRequestClick(
                        scope, actionBusy, song, reasonDraft, showDelete, toast, allSongs, musicianSongId, error,
                    )
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = HideDeleteDialog(showDelete), enabled = !actionBusy.value) { Text("取消") }
            }
        )
    }
}

/**
 * Loads the musician's songs into allSongs and picks the row with musicianSongId into song.
 */
internal suspend fun loadMusicianSongs(
    allSongs: MutableState<List<MusicianSongDto>>,
    musicianSongId: Int,
    song: MutableState<MusicianSongDto?>,
    error: MutableState<String?>,
) {
    // The request runs on the IO dispatcher. Exceptions are not caught here and reach the caller's
    // catch block.
    val res = withContext(Dispatchers.IO) { ApiClient.api.musicianSongs() }
    if (res.isSuccessful) {
        // A null body or a null songs field gives an empty list, which then leads to the not-found
        // error below.
        val list = res.body()?.songs.orEmpty()
        allSongs.value = list
        // Rows are matched by id; if several rows share the id, the first one is used.
        song.value = list.firstOrNull { it.id == musicianSongId }
        // A successful match clears any earlier error, so a later reload that succeeds shows the
        // song again.
        if (song.value == null) error.value = "未找到该歌曲"
        else error.value = null
    } else {
        // On failure, song and allSongs keep their previous values. The screen's when checks
        // error first, so this message still wins.
        error.value = "加载失败"
    }
}
