/*
 * Builds the form where a musician submits a track for review, with each field, choice and picked
 * file kept in its own remembered state holder. On first composition it loads category and
 * home-section options on the IO dispatcher. Audio and cover files come from system content
 * pickers. Submitting hands every state holder, the context and both navigation callbacks to
 * MusicianUploadSubmitAction, and the submitting flag disables the button meanwhile. A separate
 * helper reads an audio file's length in minutes through MediaMetadataRetriever.
 */
package com.aldenor.app.ui.profile

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.MusicianCategoryDto
import com.aldenor.app.models.MusicianHomeSectionOption
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * The screen owns all form state itself. onBack and onUploaded are passed on to the submit action,
 * and the back arrow calls onBack directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicianUploadScreen(
    onBack: () -> Unit,
    onUploaded: () -> Unit,
) {
    val context = LocalContext.current
    val metrics = LocalAppLayoutMetrics.current
    val scope = rememberCoroutineScope()
    // One plain-text UTF-8 type serves the text form fields.
    val txt = "text/plain; charset=utf-8".toMediaTypeOrNull()

    // These holders are created with remember and no key, so they survive recomposition but reset
    // whenever the screen leaves and re-enters composition.
    val categories = remember { mutableStateOf<List<MusicianCategoryDto>>(emptyList()) }
    val homeOptions = remember { mutableStateOf<List<MusicianHomeSectionOption>>(emptyList()) }
    val title = remember { mutableStateOf("") }
    val artist = remember { mutableStateOf("") }
    val album = remember { mutableStateOf("") }
    val lyrics = remember { mutableStateOf("") }
    // Null means no category is chosen, so the category stays optional until the user picks one.
    val categoryId = remember { mutableStateOf<Int?>(null) }
    // An empty string stands for no home section chosen, in the same way that null does for the
    // category.
    val homeSection = remember { mutableStateOf("") }
    val audioUri = remember { mutableStateOf<Uri?>(null) }
    val coverUri = remember { mutableStateOf<Uri?>(null) }
    val catMenu = remember { mutableStateOf(false) }
    val homeMenu = remember { mutableStateOf(false) }
    // The submit button reads this flag as its enabled state and as input to its label content, so
    // the action is expected to set it around the upload.
    val submitting = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val ok = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this block once per entry into composition. Both requests run in one try
    // block, so an exception from the category request also skips the home-section request, and
    // any failure is swallowed, leaving both lists empty.
    LaunchedEffect(Unit) {
        try {
            val c = withContext(Dispatchers.IO) { fetchMusicianCategories() }
            // A failed response or a null body leaves an empty list, which the category label
            // shows as 不指定.
            if (c.isSuccessful) categories.value = c.body()?.categories ?: emptyList()
            // This runs only after the category call has finished and only if that call did not
            // throw. A non-successful response here just leaves the options list as it was.
            val h = withContext(Dispatchers.IO) { fetchMusicianHomeSectionOptions() }
            if (h.isSuccessful) homeOptions.value = h.body()?.options ?: emptyList()
        } catch (_: Exception) {
        }
    }

    // GetContent hands back null when the picker is cancelled, so cancelling clears an earlier
    // choice rather than keeping it.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        audioUri.value = uri
    }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        coverUri.value = uri
    }

    // The transparent container lets whatever is drawn behind this screen show through. Content
    // colour follows the theme's onBackground.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("投稿音乐") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = profileGlassTopBarColors(),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The stated limits (mp3/flac/wav, 25MB) are only shown as text here and are not
            // enforced anywhere in this function.
            Text(
                text = "请填写信息并上传音频（mp3/flac/wav，≤25MB）。提交后待管理员审核上架。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(14.dp))
            OutlinedTextField(
                value = title.value,
                onValueChange = TitleChangeHandler(title),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("歌名") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = artist.value,
                onValueChange = ArtistChangeHandler(artist),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("艺人") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = album.value,
                onValueChange = AlbumChangeHandler(album),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("专辑（可空）") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text("分类（选填）", style = MaterialTheme.typography.labelLarge)
            TextButton(
                onClick = OpenCategoryMenu(catMenu),
            ) {
                // The label object is built from the current state on each recomposition and then
                // called as composable content inside the button row.
                with(CategoryLabel(categories, categoryId)) { invoke() }
            }
            DropdownMenu(expanded = catMenu.value, onDismissRequest = CloseCategoryMenu(catMenu)) {
                // The dropdown content receives the category list along with both the selection
                // holder and the menu flag, so choosing an item can close the menu.
                with(CategoryDropdownContent(categoryId, catMenu, categories)) { invoke() }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text("首页推荐区块（选填）", style = MaterialTheme.typography.labelLarge)
            TextButton(
                onClick = OpenHomeMenu(homeMenu),
            ) {
                with(HomeSectionLabel(homeOptions, homeSection)) { invoke() }
            }
            DropdownMenu(expanded = homeMenu.value, onDismissRequest = HomeMenuDismissHandler(homeMenu)) {
                // Here the object is called with the DropdownMenu's own scope passed explicitly as
                // the receiver, rather than through a with block.
                HomeSectionMenuContent(homeOptions, homeSection, homeMenu)(this)
            }
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = lyrics.value,
                onValueChange = LyricsChangeHandler(lyrics),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("歌词（可空，支持后续扩展）") },
                minLines = 4,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = PickAudioHandler(pickAudio),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The button label is derived from audioUri, so it changes after a file is picked
                // or the pick is cancelled.
                AudioLabelContent(audioUri)(this)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = PickCoverHandler(pickCover),
                modifier = Modifier.fillMaxWidth(),
            ) {
                CoverLabelContent(coverUri)(this)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Messages appear only while non-null. Both the error and the success line can show at
            // once if the submit action sets both.
            err.value?.let { t ->
                Text(t, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            ok.value?.let { t ->
                Text(t, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // The action is rebuilt on each recomposition from the current holders, so it always
            // reads the latest field values when tapped.
            Button(
                onClick = MusicianUploadSubmitAction(
                    scope, err, ok, title, audioUri, submitting, context, onUploaded, onBack,
                    coverUri, txt, artist, album, categoryId, homeSection, lyrics,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value,
            ) {
                with(SubmitButtonContent(submitting)) { invoke() }
            }
        }
    }
}

/** 选中音频大致时长（分钟，小数），读取失败时为 0 */
internal fun audioDurationMinutes(ctx: Context, uri: Uri): Float {
    // A fresh retriever is created on every call and always released in the finally block, whether
    // reading succeeds or fails.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(ctx, uri)
        // The duration comes back as a millisecond string or null. For example, "180000" gives
        // 180000 / 1000 / 60 = 3.0 minutes, while null or non-numeric text gives 0. The result is
        // clamped so it is never negative.
        val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ((ms?.toLongOrNull() ?: 0L) / 1000f / 60f).coerceAtLeast(0f)
    } catch (_: Exception) {
        // Any exception, such as a URI the retriever cannot open, yields 0 instead of propagating.
        0f
    } finally {
        try {
            // Release gets its own try so that an error while releasing cannot replace the value
            // already being returned.
            retriever.release()
        } catch (_: Exception) {
        }
    }
}
