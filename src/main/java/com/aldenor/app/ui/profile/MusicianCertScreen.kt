package com.aldenor.app.ui.profile

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.aldenor.app.api.backendErrorMessage
import com.aldenor.app.models.MusicianSimpleResult
import com.aldenor.app.models.MusicianStatusResponse
import com.aldenor.app.ui.AuthViewModel
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.profileGlassTopBarColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/** 认证歌曲文件转为 multipart 部分（部件名 certSong）。 */
internal fun uriToAudioPart(ctx: Context, uri: Uri): Result<MultipartBody.Part> = runCatching {
    val resolver = ctx.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取音频文件")
    val mime = resolver.getType(uri) ?: "audio/mpeg"
    val ext = when {
        mime.contains("wav", true) -> "wav"
        mime.contains("flac", true) -> "flac"
        else -> "mp3"
    }
    MultipartBody.Part.createFormData("certSong", "cert_song.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull()))
}

/** 工程截图转为 multipart 部分（部件名 certScreenshot）。 */
internal fun uriToImagePart(ctx: Context, uri: Uri): Result<MultipartBody.Part> = runCatching {
    val resolver = ctx.contentResolver
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("无法读取截图")
    val mime = resolver.getType(uri) ?: "image/jpeg"
    val ext = if (mime.contains("png", true)) "png" else if (mime.contains("webp", true)) "webp" else "jpg"
    MultipartBody.Part.createFormData("certScreenshot", "cert_screenshot.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull()))
}

/** 申请失败时的提示：body 的 error / message，其次后端错误文本。 */
internal fun musicianApplySubmitError(resp: Response<MusicianSimpleResult>): String =
    resp.body()?.error ?: resp.body()?.message ?: resp.backendErrorMessage() ?: "提交失败"

/** 在 scope 中重新拉取认证状态（GET api/musician/status）。 */
internal fun refreshStatus(
    scope: CoroutineScope,
    authViewModel: AuthViewModel,
    loading: MutableState<Boolean>,
    loadErr: MutableState<String?>,
    statusBody: MutableState<MusicianStatusResponse?>,
) {
    scope.launch {
        loading.value = true
        loadErr.value = null
        try {
            val r = withContext(Dispatchers.IO) { fetchMusicianStatus() }
            if (r.isSuccessful) statusBody.value = r.body()
            else loadErr.value = r.backendErrorMessage() ?: "加载失败"
        } catch (e: Exception) {
            loadErr.value = e.message ?: "网络错误"
        }
        loading.value = false
    }
}

/** 音乐人认证：认证状态与申请表（艺名、简介、认证歌曲、工程截图）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicianCertScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val metrics = LocalAppLayoutMetrics.current
    val scope = rememberCoroutineScope()
    val txt = "text/plain; charset=utf-8".toMediaTypeOrNull()
    val loading = remember { mutableStateOf(true) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    val statusBody = remember { mutableStateOf<MusicianStatusResponse?>(null) }
    val stageName = remember { mutableStateOf("") }
    val intro = remember { mutableStateOf("") }
    val songUri = remember { mutableStateOf<Uri?>(null) }
    val shotUri = remember { mutableStateOf<Uri?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val formErr = remember { mutableStateOf<String?>(null) }
    val formOk = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        refreshStatus(scope, authViewModel, loading, loadErr, statusBody)
    }
    val pickSong = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) songUri.value = uri
    }
    val pickShot = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) shotUri.value = uri
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("音乐人认证") },
                navigationIcon = { MusicianCertBackIcon(onBack) },
                colors = profileGlassTopBarColors(),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = metrics.horizontalPadding, vertical = 16.dp),
        ) {
            val st = statusBody.value
            when {
                loading.value -> CircularProgressIndicator(modifier = Modifier.fillMaxWidth())
                loadErr.value != null -> Text(loadErr.value ?: "", color = MaterialTheme.colorScheme.error)
                st != null -> {
                    Text(
                        "状态：" + when {
                            st.isMusician == true -> "已认证"
                            st.status == "pending" -> "待审核"
                            st.status == "rejected" -> "未通过"
                            else -> "未认证"
                        },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    st.stageName?.takeIf { it.isNotBlank() }?.let { Text("艺名：$it", style = MaterialTheme.typography.bodyMedium) }
                    st.rejectReason?.takeIf { it.isNotBlank() && st.status == "rejected" }?.let {
                        Text("原因：$it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                    st.message?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            if (!loading.value && st?.isMusician != true && st?.status != "pending") {
                OutlinedTextField(
                    value = stageName.value,
                    onValueChange = StageNameChangeHandler(stageName),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("艺名") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = intro.value,
                    onValueChange = IntroChangeHandler(intro),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("简介（选填）") },
                    minLines = 3,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = LaunchAudioPicker(pickSong), modifier = Modifier.fillMaxWidth()) {
                    Text(if (songUri.value != null) "已选认证歌曲，点击更换" else "选择认证歌曲")
                }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = LaunchImagePicker(pickShot), modifier = Modifier.fillMaxWidth()) {
                    Text(if (shotUri.value != null) "已选工程截图，点击更换" else "选择工程截图")
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = SubmitButtonAction(
                        scope, formErr, formOk, stageName, songUri, shotUri, submitting, ctx, authViewModel, txt,
                        intro, loading, loadErr, statusBody,
                    ),
                    enabled = !submitting.value,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (submitting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text("提交申请")
                    }
                }
            }
            formErr.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            formOk.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
