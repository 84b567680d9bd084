/*
 * Builds the local-music screen, which merges tracks from three sources into one list: a
 * MediaStore scan that needs the audio permission, the saved document-tree folders, and audio
 * files picked in the current session. Each source keeps its own MutableState list, and the merged
 * list is derived from all three whenever any of them changes. Permission state is checked again
 * on first composition, on every activity resume and after the system permission dialog returns. A
 * granted permission starts the MediaStore scan once. Folder and file picks go through system
 * pickers, and their scans run on Dispatchers.IO.
 */
package com.aldenor.app.ui.local

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.aldenor.app.models.Song
import com.aldenor.app.ui.theme.AdaptiveContentBox
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.util.LocalMusicExtraStore
import com.aldenor.app.util.SafAudioScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 系统文件选择器：可多选音频文件 */
internal fun openMultipleAudioIntent(): Intent =
    Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        // OPENABLE limits the picker to documents that can be opened as a stream, which the
        // scanners need in order to read the picked URIs.
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // The broad type lets the picker accept any MIME type, and EXTRA_MIME_TYPES then narrows
        // the choice to the audio types in the array.
        type = "*/*"
        putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf("audio/*", "application/ogg", "application/x-flac", "application/x-ms-wma")
        )
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocalMusicScreen(
    onSongClick: (Song, List<Song>) -> Unit
) {
    val context = LocalContext.current
    val m = LocalAppLayoutMetrics.current
    val scope = rememberCoroutineScope()
    // The permission is chosen once per composition: READ_MEDIA_AUDIO on API 33 and above,
    // READ_EXTERNAL_STORAGE below that.
    val permission = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
    // Four places write this flag: the initial check, the permission dialog result, the
    // first-composition LaunchedEffect and the ON_RESUME observer.
    var granted by remember {
        mutableStateOf(hasAudioPermission(permission, context))
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { map ->
        granted = map.values.all { it }
    }
    val scanningState = remember { mutableStateOf(false) }
    val scanning by scanningState
    val mediaStoreTracksState = remember { mutableStateOf<List<Song>>(emptyList()) }
    val mediaStoreTracks by mediaStoreTracksState
    val sessionPickedState = remember { mutableStateOf<List<Song>>(emptyList()) }
    val sessionPicked by sessionPickedState
    val folderTracksState = remember { mutableStateOf<List<Song>>(emptyList()) }
    val folderTracks by folderTracksState
    // Set by scanMediaStore after its first completed scan, so the permission-driven auto scan
    // runs at most once per composition.
    val autoScannedState = remember { mutableStateOf(false) }
    val autoScanned by autoScannedState
    /** 合并三个来源并按播放 URI 去重：保留首次出现的顺序，同 URI 以后出现的曲目为准 */
    val localTracks = remember(mediaStoreTracks, folderTracks, sessionPicked) {
        // Inside this block m is the map and shadows the layout metrics. Tracks with a null
        // localContentUri are dropped. Sources are written in this order, so for a shared URI
        // sessionPicked wins over folderTracks, which wins over mediaStoreTracks. For example, URI
        // x found in MediaStore and then picked keeps MediaStore's position but shows the picked
        // Song.
        val m = LinkedHashMap<String, Song>()
        for (s in mediaStoreTracks) {
            s.localContentUri?.let { m[it] = s }
        }
        for (s in folderTracks) {
            s.localContentUri?.let { m[it] = s }
        }
        for (s in sessionPicked) {
            s.localContentUri?.let { m[it] = s }
        }
        m.values.toList()
    }

    val extraMenuOpenState = remember { mutableStateOf(false) }
    val extraMenuOpen by extraMenuOpenState

    fun rescanSavedFolders() {
        scope.launch(Dispatchers.IO) {
            val uris = LocalMusicExtraStore.loadTreeUriStrings(context)
            // If no folders are saved, an empty list is still published, which clears any earlier
            // folder tracks.
            val list = if (uris.isEmpty()) {
                emptyList()
            } else {
                // Each saved tree is scanned on its own, and a failing tree counts as empty, so
                // the other folders still load. distinctBy removes files reached through
                // overlapping trees, keeping the first occurrence.
                uris.flatMap { s ->
                    runCatching { SafAudioScanner.scanTree(context, Uri.parse(s)) }.getOrElse { emptyList() }
                }.distinctBy { it.localContentUri }
            }
            // The Compose state is written back on the main thread.
            withContext(Dispatchers.Main) {
                publishFolderTracks(list, folderTracksState)
            }
        }
    }

    val openTreeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // A persistable read grant lets the saved tree URI be read again in later sessions. If
            // taking it throws SecurityException, the folder is still stored and scanned.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
        }
        LocalMusicExtraStore.addTreeUriString(context, uri.toString())
        rescanSavedFolders()
    }

    val openMultiAudiosLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val data = result.data ?: return@rememberLauncherForActivityResult
        val uris = buildList {
            // A multi-selection arrives in clipData. A single pick may come only in data, which is
            // read only when clipData gave nothing.
            data.clipData?.let { clip ->
                for (i in 0 until clip.itemCount) {
                    add(clip.getItemAt(i).uri)
                }
            }
            if (isEmpty()) {
                data.data?.let { add(it) }
            }
        }
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The scan runs on IO, and openMultiAudiosScan receives sessionPickedState to record its
        // results.
        scope.launch(Dispatchers.IO) {
            runCatching { openMultiAudiosScan(context, uris, sessionPickedState) }
        }
    }

    // Keyed on granted, this runs on first composition and again whenever permission flips. The
    // scanning check stops it from starting a second, overlapping scan.
    LaunchedEffect(granted) {
        if (granted && !autoScanned && !scanning) {
            scanMediaStore(scope, scanningState, context, mediaStoreTracksState, autoScannedState)
        }
    }

    // Runs once on entry: it rechecks the permission and loads tracks from folders saved earlier.
    LaunchedEffect(Unit) {
        granted = hasAudioPermission(permission, context)
        rescanSavedFolders()
    }

    val lifecycleOwner = context as? ComponentActivity
    DisposableEffect(lifecycleOwner) {
        // The context may not be a ComponentActivity, and then no lifecycle observer is
        // registered.
        val activity = lifecycleOwner ?: return@DisposableEffect EmptyDisposable()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Rechecking on resume picks up permission changes made in system settings while
                // the app was in the background.
                granted = hasAudioPermission(permission, context)
            }
        }
        activity.lifecycle.addObserver(observer)
        // The activity and observer are handed to ObserverDisposable, which is what this effect
        // returns on disposal.
        ObserverDisposable(activity, observer)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { },
            actions = {
                if (granted) {
                    // The MediaStore rescan button exists only with permission. All source buttons
                    // are disabled while a scan is in progress.
                    IconButton(
                        onClick = ScanAction(scope, scanningState, context, mediaStoreTracksState, autoScannedState),
                        enabled = !scanning
                    ) {}
                }
                IconButton(onClick = OpenTreeAction(openTreeLauncher), enabled = !scanning) {}
                IconButton(
                    onClick = OpenMultiAudiosAction(openMultiAudiosLauncher),
                    enabled = !scanning
                ) {}
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = OpenExtraMenu(extraMenuOpenState)) {}
                    DropdownMenu(
                        expanded = extraMenuOpen,
                        onDismissRequest = CloseExtraMenu(extraMenuOpenState)
                    ) {
                        // The menu content gets the folder and session states, so its actions can
                        // change those two sources directly.
                        DropdownContent(context, extraMenuOpenState, folderTracksState, sessionPickedState)(this)
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = MaterialTheme.colorScheme.onBackground
            )
        )

        // Without permission this card appears above the list, and the folder and file pickers
        // still work.
        if (!granted) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = m.horizontalPadding, vertical = 8.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        "\u6388\u4e88\u97f3\u9891\u6743\u9650\u540e\u53ef\u81ea\u52a8\u626b\u63cf\u7cfb\u7edf\u5a92\u4f53\u5e93\uff1b\u4e0d\u6388\u6743\u4ecd\u53ef\u7528\u4e0a\u65b9\u300c\u6587\u4ef6\u5939 / \u9009\u62e9\u97f3\u9891\u300d\u6dfb\u52a0\u66f2\u76ee\u3002",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    TextButton(
                        onClick = RequestPermissions(permissionLauncher, permission),
                        modifier = Modifier.padding(top = 4.dp)
                    ) { }
                }
            }
        }

        when {
            // The spinner replaces the content only when nothing is shown yet. During a rescan
            // with existing tracks, the list stays visible.
            scanning && localTracks.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // Shown when no source has produced a track with a URI.
            localTracks.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(m.horizontalPadding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "\u5217\u8868\u4e3a\u7a7a\u3002\u53ef\u5c06\u97f3\u4e50\u653e\u5165\u624b\u673a\u5b58\u50a8\u540e\u70b9\u300c\u5237\u65b0\u300d\uff1b\u6216\u4f7f\u7528\u300c\u6587\u4ef6\u5939\u300d\u300c\u9009\u62e9\u97f3\u9891\u300d\u4ece\u4efb\u610f\u76ee\u5f55\u6dfb\u52a0\u3002",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            else -> {
                AdaptiveContentBox {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(
                            horizontal = m.horizontalPadding,
                            vertical = m.verticalContentPadding
                        ),
                        verticalArrangement = Arrangement.spacedBy(m.listSectionSpacing)
                    ) {
                        // Every row receives the full merged list along with its Song through
                        // onSongClick.
                        SongListBuilder(localTracks, onSongClick)(this)
                    }
                }
            }
        }
    }
}

/**
 * Runs the MediaStore scan on IO and then writes the results through the given states. scanning is
 * true only while the scan runs, and scannedOnce is set after the first result is stored.
 */
internal fun scanMediaStore(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    ctx: Context,
    mediaStoreTracks: MutableState<List<Song>>,
    scannedOnce: MutableState<Boolean>,
) {
    scope.launch {
        scanning.value = true
        val tracks = withContext(Dispatchers.IO) {
            // This calls the Context-only scanMediaStore overload, not this function.
            scanMediaStore(ctx)
        }
        // Because scope comes from rememberCoroutineScope, these writes run back on the main
        // dispatcher after withContext returns.
        mediaStoreTracks.value = tracks
        scanning.value = false
        scannedOnce.value = true
    }
}

/**
 * This returns true only if every permission in the array is granted. An empty array would give
 * true.
 */
private fun hasAudioPermission(
    permission: Array<String>,
    context: Context
): Boolean = permission.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}
