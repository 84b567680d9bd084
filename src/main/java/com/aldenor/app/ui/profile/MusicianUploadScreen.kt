package com.aldenor.app.ui.profile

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
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.aldenor.app.models.MusicianCategoryDto
import com.aldenor.app.models.MusicianHomeSectionOption
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

@Composable
fun MusicianUploadScreen(
    onBack: () -> Unit,
    onUploaded: () -> Unit,
) {
    val context = LocalContext.current
    val metrics = LocalAppLayoutMetrics.current
    val scope = rememberCoroutineScope()
    // One plain-text UTF-8 type serves the text form fields and the synthetic error body built
    // when the audio cannot be opened.
    val txt = "text/plain; charset=utf-8".toMediaTypeOrNull()

    var categories by remember { mutableStateOf<List<MusicianCategoryDto>>(emptyList()) }
    var homeOptions by remember { mutableStateOf<List<MusicianHomeSectionOption>>(emptyList()) }
    var title by remember { mutableStateOf("") }
    var artist by remember { mutableStateOf("") }
    var album by remember { mutableStateOf("") }
    var lyrics by remember { mutableStateOf("") }
    var categoryId by remember { mutableStateOf<Int?>(null) }
    var recommendSection by remember { mutableStateOf("") }
    var lastAudioUri by remember { mutableStateOf<Uri?>(null) }
    var artPreviewUri by remember { mutableStateOf<Uri?>(null) }
    var catMenu by remember { mutableStateOf(false) }
    var homeMenu by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var ok by remember { mutableStateOf<String?>(null) }

    // This runs once when the screen enters composition. Any exception skips the remaining fetch
    // and leaves the lists empty, so a category failure also leaves the home options empty.
    LaunchedEffect(Unit) {
        try {
            val c = withContext(Dispatchers.IO) { fetchCategories() }
            // A failed response or a null body leaves an empty list, which the category label
            // reports as having no categories.
            if (c.isSuccessful) categories = c.body()?.categories ?: emptyList()
            val h = withContext(Dispatchers.IO) { fetchHomeSectionOptions() }
            if (h.isSuccessful) homeOptions = h.body()?.options ?: emptyList()
        } catch (_: Exception) {
        }
    }

    val launcherAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        lastAudioUri = uri
    }
    val launcherArt = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        artPreviewUri = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("投稿音乐") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = LucideGlyphs.ArrowLeft, contentDescription = "返回")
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
            Text(
                text = "请填写信息并上传音频（mp3/flac/wav，≤25MB）。提交后待管理员审核上架。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(14.dp))
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("歌名") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = artist,
                onValueChange = { artist = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("艺人") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = album,
                onValueChange = { album = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("专辑（可空）") },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text("分类（选填）", style = MaterialTheme.typography.labelLarge)
            TextButton(
                onClick = { catMenu = true },
            ) {
                Text(
                    when {
                        // If the selected id is no longer in the loaded list, the label falls back
                        // to a generic "selected" text.
                        categoryId == null && categories.isEmpty() -> "暂无可用分类"
                        categoryId == null -> "不选择（默认归为「我的上传」）"
                        else -> categories.find { it.id == categoryId }?.name ?: "已选"
                    },
                )
            }
            DropdownMenu(expanded = catMenu, onDismissRequest = { catMenu = false }) {
                // Choosing this item resets the id to null, which the label shows as the default
                // upload bucket.
                DropdownMenuItem(
                    text = { Text("不选择（默认「我的上传」）") },
                    onClick = {
                        categoryId = null
                        catMenu = false
                    },
                )
                categories.forEach { c ->
                    DropdownMenuItem(
                        text = { Text(c.name) },
                        onClick = {
                            categoryId = c.id
                            catMenu = false
                        },
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text("首页推荐区块（选填）", style = MaterialTheme.typography.labelLarge)
            TextButton(
                onClick = { homeMenu = true },
            ) {
                // An empty key means no section. The label falls back to "not specified" whenever
                // the key matches no loaded option.
                Text(homeOptions.find { it.key == recommendSection }?.label ?: "不指定")
            }
            DropdownMenu(expanded = homeMenu, onDismissRequest = { homeMenu = false }) {
                DropdownMenuItem(
                    text = { Text("不指定") },
                    onClick = {
                        recommendSection = ""
                        homeMenu = false
                    },
                )
                homeOptions.forEach { o ->
                    DropdownMenuItem(
                        text = { Text(o.label) },
                        onClick = {
                            recommendSection = o.key
                            homeMenu = false
                        },
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = lyrics,
                onValueChange = { lyrics = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("歌词（可空，支持后续扩展）") },
                minLines = 4,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = {
                    launcherAudio.launch("audio/*,audio/mpeg,audio/mp3,audio/x-m4a,audio/flac")
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // lastPathSegment can be null for some content URIs, hence the fallback name.
                Text(if (lastAudioUri == null) "选择音频文件" else "已选：${lastAudioUri?.lastPathSegment ?: "audio"}")
            }
            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = {
                    launcherArt.launch("image/*")
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (artPreviewUri == null) "选择封面（可选）" else "封面：${artPreviewUri?.lastPathSegment ?: "image"}")
            }
            Spacer(modifier = Modifier.height(16.dp))
            err?.let { t ->
                Text(t, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            ok?.let { t ->
                Text(t, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(8.dp))
            }
            Button(
                onClick = {
                    err = null
                    ok = null
                    if (title.trim().isBlank()) {
                        err = "请填写歌名"
                        return@Button
                    }
                    if (lastAudioUri == null) {
                        err = "请选择音频文件"
                        return@Button
                    }
                    val uri = lastAudioUri!!
                    val cover = artPreviewUri
                    submitting = true
                    scope.launch {
                        try {
                            val r =
                                withContext(Dispatchers.IO) {
                                    // The duration is read first, on the IO thread. It is 0 when
                                    // the file cannot be probed, and the upload still goes ahead.
                                    val minutes = audioDurationMinutes(context, uri)
                                    // 封面可选，读取失败时不附带
                                    val photoPart =
                                        cover?.let { c ->
                                            context.contentResolver.openInputStream(c)?.use { input ->
                                                val media =
                                                    context.contentResolver.getType(c)?.toMediaTypeOrNull()
                                                        ?: "image/jpeg".toMediaTypeOrNull()
                                                // The part name and file name are fixed, whatever
                                                // the picked image's real format is. The media type
                                                // comes from the resolver, or image/jpeg when it
                                                // reports none.
                                                MultipartBody.Part.createFormData(
                                                    "photo",
                                                    "musician_upload.jpg",
                                                    input.readBytes().toRequestBody(media),
                                                )
                                            }
                                        }
                                    // The whole audio file is buffered in memory before the
                                    // request is built. A null stream from the resolver becomes a
                                    // synthetic 400 with a JSON body, so the error branch below
                                    // shows that message instead of throwing.
                                    context.contentResolver.openInputStream(uri)?.use { stream ->
                                        val baos = ByteArrayOutputStream()
                                        stream.copyTo(baos)
                                        val filePart = baos.toByteArray()
                                        // Text fields and selections are read here, on the IO
                                        // thread when the request is built, not at the moment of
                                        // the tap. Only the audio and cover URIs are captured
                                        // beforehand.
                                        postMusicianUpload(
                                            fileBytes = filePart,
                                            fileName = "upload_audio.mp3",
                                            title = title,
                                            artist = artist,
                                            album = album,
                                            durationMinutes = minutes,
                                            categoryId = categoryId,
                                            photoPart = photoPart,
                                            lyricsMd = lyrics.takeIf { it.isNotBlank() },
                                            recommendSection = recommendSection,
                                            txt = txt,
                                        )
                                    } ?: return@withContext Response.error(
                                        400,
                                        """{"error":"无法读取文件"}""".toResponseBody(txt),
                                    )
                                }
                            // The 1-second delay keeps the success message visible before leaving.
                            // onUploaded is called before onBack.
                            if (r.isSuccessful) {
                                ok = "已提交，等待管理员审核上架。"
                                delay(1_000)
                                onUploaded()
                                onBack()
                            } else {
                                // The server error text is trimmed and cut to 200 characters. An
                                // empty body shows the size/type hint, and a null body or a failed
                                // read shows the generic failure text.
                                err =
                                    runCatching { r.errorBody()?.string()?.trim() }.getOrNull()?.take(200)
                                        ?.ifEmpty { "上传失败。请控制 25MB 内、正确选类型" }
                                        ?: "上传失败"
                            }
                        } catch (e: Exception) {
                            // An exception with a null or empty message falls back to the
                            // network-error text.
                            err = (e.message ?: "").ifEmpty { "网络错误" }
                        } finally {
                            // This always re-enables the submit button, whether the upload
                            // succeeded, failed or threw.
                            submitting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
            ) {
                Text(if (submitting) "提交中…" else "提交审核")
            }
        }
    }
}

/** 选中音频大致时长（分钟，小数），读取失败时为 0 */
private fun audioDurationMinutes(ctx: android.content.Context, uri: Uri): Float {
    val retriever = android.media.MediaMetadataRetriever()
    return try {
        retriever.setDataSource(ctx, uri)
        // The duration key yields milliseconds as a string; a missing or non-numeric value counts
        // as 0, and negatives are clamped to 0. For example, "215000" gives 215000 / 1000 / 60 ≈
        // 3.58 minutes.
        val ms = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
        ((ms?.toLongOrNull() ?: 0L) / 1000f / 60f).coerceAtLeast(0f)
    } catch (_: Exception) {
        0f
    } finally {
        try {
            // Release runs on both the success and failure paths, and its own exceptions are
            // swallowed so they cannot replace the computed result.
            retriever.release()
        } catch (_: Exception) {
        }
    }
}
