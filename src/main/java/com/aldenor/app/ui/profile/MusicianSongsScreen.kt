package com.aldenor.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.aldenor.app.api.ApiClient
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.MusicianEarningMonthDto
import com.aldenor.app.models.MusicianSongDto
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 我的歌曲：歌曲列表（点击进入管理详情）与按月乐币收入，右上角去投稿。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicianSongsScreen(
    onBack: () -> Unit,
    onOpenSong: (Int) -> Unit,
    onUpload: () -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val songs = remember { mutableStateOf<List<MusicianSongDto>>(emptyList()) }
    val months = remember { mutableStateOf<List<MusicianEarningMonthDto>>(emptyList()) }
    val earnName = remember { mutableStateOf("乐币") }

    LaunchedEffect(Unit) {
        try {
            val r = withContext(Dispatchers.IO) { ApiClient.api.musicianSongs() }
            if (r.isSuccessful) songs.value = r.body()?.songs.orEmpty()
            else error = r.backendErrorMessage() ?: "加载失败"
            val e = withContext(Dispatchers.IO) { ApiClient.api.musicianEarnings() }
            if (e.isSuccessful) {
                months.value = e.body()?.months.orEmpty()
                e.body()?.coinName?.takeIf { it.isNotBlank() }?.let { earnName.value = it }
            }
        } catch (ex: Exception) {
            error = ex.message ?: "网络错误"
        }
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的歌曲") },
                navigationIcon = { BackButtonContent(onBack)() },
                actions = { TextButton(onClick = onUpload) { Text("投稿音乐") } },
                colors = profileGlassTopBarColors(),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        val err = error
        when {
            loading -> CircularProgressIndicator(modifier = Modifier.padding(padding).fillMaxWidth())
            err != null -> Text(
                err,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(padding).padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
            )
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = metrics.horizontalPadding),
                content = SongsListContent(songs, onOpenSong, months, earnName),
            )
        }
    }
}

/** 歌曲行：标题、艺人、状态与播放/收入，点击打开详情。 */
@Composable
internal fun MusicianSongRow(song: MusicianSongDto, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                song.title?.trim().orEmpty().ifBlank { "（无标题）" },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "播放：${song.playCount ?: 0} · 累计收入：${song.coinEarned ?: 0}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(musicianSongStatusLabel(song.status), style = MaterialTheme.typography.labelMedium)
    }
}

/** 月对账行：年月、总收入 / 站点扣除 / 实得，以及结算情况。 */
@Composable
internal fun EarningMonthRow(m: MusicianEarningMonthDto, coinName: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("${m.year ?: "—"} 年 ${m.month ?: "—"} 月", style = MaterialTheme.typography.bodyMedium)
        Text(
            "总收入 ${m.grossCoin ?: 0} · 站点扣除 ${m.siteDeductionCoin ?: 0} · 实得 ${m.musicianCoin ?: 0} $coinName",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            if (m.isSettled == true) {
                "已结算 ${m.settlementMethodLabel.orEmpty()} ${CoinLogUi.formatTimeShort(m.settledAt)}".trim()
            } else {
                "未结算"
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
