/*
 * Tests the local-music tab reached from MainActivity against one fake ContentProvider that
 * answers both MediaStore and a test documents authority from the fixed tables in the companion
 * object. Each test opens the tab and finds the top bar's unlabelled buttons by their position. It
 * answers the system pickers through Robolectric's shadow activity results, then checks the
 * screen's texts and the app view model's player state. Only tests that call grant() get the audio
 * permission, and only those see MediaStore rows and the scan button.
 */
package com.aldenor.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver

/** Local music from MainActivity: MediaStore tracks, a SAF folder, picked files, clearing. */
@RunWith(RobolectricTestRunner::class)
class LocalMusicJobsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val rule = mainActivityRule()

    /** Answers MediaStore audio queries and a small documents tree, by the columns asked for. */
    class FakeAudioProvider : ContentProvider() {
        override fun onCreate() = true
        // Builds a cursor with just the requested columns, or only _ID when no projection is
        // given. MediaStore queries get every media row whatever the selection or sort. A
        // documents URI ending in "children" lists the children of the id just before that
        // segment. Any other documents URI returns the single document named by its last segment,
        // or nothing if that id is unknown. For example, the tree root's children URI gives sea,
        // notes and sub.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cols = projection ?: arrayOf(MediaStore.Audio.Media._ID)
            val c = MatrixCursor(cols)
            val rows: List<Map<String, Any?>> = if (uri.authority == MediaStore.AUTHORITY) mediaRows else {
                val seg = uri.pathSegments
                // getValue throws on an id that is missing from docs, so every child listed in
                // children must also have an entry in docs.
                if (seg.last() == "children") children[seg[seg.size - 2]].orEmpty().map { docs.getValue(it) }
                else listOfNotNull(docs[seg.last()])
            }
            // A column that a row's map lacks is filled with null.
            rows.forEach { r -> c.addRow(cols.map { r[it] }) }
            return c
        }
        // The fake supports no writes or type lookups. These members return null or 0.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private val app get() = rule.appViewModel

    @Before
    fun registerProviders() {
        val p = FakeAudioProvider()
        // The same instance serves both authorities, so media queries and document queries read
        // the same companion tables.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, p)
        ShadowContentResolver.registerProviderInternal(DOCS, p)
    }

    /**
     * Rethrows a timed-out wait with the texts on screen, so a failure shows what was actually
     * visible.
     */
    private fun until(check: () -> Boolean) =
        try { rule.settleUntil(check = check) } catch (e: AssertionError) { throw AssertionError("timed out; screen: ${rule.screenTexts()}") }

    private fun shows(text: String) = rule.hasText(text)

    /**
     * Grants READ_MEDIA_AUDIO to the running application.
     */
    private fun grant() = shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

    private fun openLocalTab() {
        until { shows("本地") }
        rule.onNode(hasText("本地") and hasClickAction()).performClick()
        // Three buttons means folder, files and menu are laid out. A fourth, scan, appears only
        // with the permission.
        until { toolbarButtons().size >= 3 }
    }

    /** The top bar's buttons (they hold no text), left to right: [scan,] folder, files, menu. */
    private fun toolbarButtons() = rule.onAllNodes(hasClickAction() and SemanticsMatcher("unlabelled") {
        // Keeps clickable nodes with no text and no description whose top lies within 100 px of
        // the root, which picks out the top bar. They are sorted left to right.
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() &&
            it.boundsInRoot.top < 100f
    }).fetchSemanticsNodes().sortedBy { it.boundsInRoot.left }

    private fun clickToolbar(fromEnd: Int) {
        // Counts from the right end: 0 is the menu, 1 is files and 2 is folder. This holds whether
        // or not the scan button is present on the left. The node is clicked by its semantics id
        // because it carries no text.
        val id = toolbarButtons().let { it[it.size - 1 - fromEnd] }.id
        rule.onNode(SemanticsMatcher("id $id") { it.id == id }).performClick()
    }

    /** Taps the folder or files button and answers the picker with [result]. */
    private fun pick(fromEnd: Int, resultCode: Int, result: Intent?) {
        clickToolbar(fromEnd)
        // Lets the click launch the picker before the started intent is read. The result is then
        // delivered against that same intent, so the app's result callback receives it.
        rule.waitForIdle()
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, resultCode, result)
    }

    private fun pickFolder() = pick(2, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(DOCS, "root")))

    private fun pickFiles(vararg ids: String) {
        val uris = ids.map { DocumentsContract.buildDocumentUri(DOCS, it) }
        // The first URI creates the ClipData and the rest are added as extra items, so at least
        // one id must be passed.
        val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        pick(1, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun menuItem(text: String) {
        clickToolbar(0)
        until { shows(text) }
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test
    fun mediaStoreTracksAreListedAndATapPlaysTheLocalUri() {
        grant()
        openLocalTab()
        until { shows("晨光练习曲") && shows("雨声") }
        rule.onAllNodesWithText("晨光练习曲")[0].performClick()
        until { rule.onAllNodes(hasContentDescription("播放列表")).fetchSemanticsNodes().isNotEmpty() }
        // Waits until the tapped track is the current song and the player screen no longer shows
        // the other track.
        until { app.playerHolder.currentSong.value?.title == "晨光练习曲" && shows("晨光练习曲") && !shows("雨声") }
        // The URI ends in 7, the _ID of the tapped MediaStore row.
        assertEquals("content://media/external_primary/audio/media/7", app.playerHolder.currentSong.value?.localContentUri)
        // The queue holds both MediaStore rows in provider order. The second title comes from its
        // file name because its TITLE is blank.
        assertEquals(listOf("晨光练习曲", "雨声"), app.playerQueue.value.map { it.title })
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h640dp-land")
    fun onAWideScreenTheTrackListKeepsToItsMaxWidth() {
        grant()
        openLocalTab()
        until { shows("晨光练习曲") }
        val list = rule.onNode(hasScrollToNodeAction()).fetchSemanticsNode()
        // Converts 560 dp to pixels at the test's density. On this 960 dp wide screen the list
        // must be no wider than that.
        assertTrue(list.size.width <= with(rule.density) { 560.dp.toPx() })
    }

    @Test
    fun aFolderAndPickedFilesAddTracksAndClearingRemovesThem() {
        openLocalTab()
        pickFolder()
        until { shows("海风") && shows("夜曲") }
        pickFiles("pick_ogg")
        until { shows("清晨") }
        menuItem("Quitar seleccion SAF")
        // The SAF entry removes only the folder's tracks. The picked file 清晨 stays until the
        // session-queue entry below clears it.
        until { !shows("海风") && !shows("夜曲") && shows("清晨") }
        menuItem("Quitar cola de sesion (MediaStore)")
        until { !shows("清晨") }
    }

    @Test
    fun withoutPermissionOnlyTheHintShowsAndPickerMistakesAddNothing() {
        openLocalTab()
        until { shows("授予音频权限", substring = true) }
        assertFalse(shows("晨光练习曲"))
        // No scan button without the permission: folder, files and menu only.
        assertEquals(3, toolbarButtons().size)
        // A cancelled picker and a picked text file add nothing.
        pick(1, Activity.RESULT_CANCELED, null)
        pickFiles("pick_txt")
        rule.waitForIdle()
        Thread.sleep(300)
        until { shows("列表为空", substring = true) }
        // The same file picked twice, and a folder's non-audio file, are listed once / not at all.
        pickFiles("pick_ogg", "pick_ogg")
        pickFiles("pick_ogg")
        pickFolder()
        until { shows("清晨") && shows("夜曲") }
        // 清晨 was picked three times but is listed once.
        assertEquals(1, rule.onAllNodesWithText("清晨").fetchSemanticsNodes().size)
        // notes.txt sits in the picked folder but is not audio, so it is not listed.
        assertFalse(shows("notes"))
    }

    private fun shows(text: String, substring: Boolean) = rule.hasText(text, substring)

    companion object {
        const val DOCS = "com.aldenor.test.documents"
        private const val DIR = DocumentsContract.Document.MIME_TYPE_DIR

        // One document row with the three columns the provider is asked for.
        private fun doc(id: String, name: String, mime: String?) = mapOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID to id,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME to name,
            DocumentsContract.Document.COLUMN_MIME_TYPE to mime,
        )

        // Keyed by document id, which the provider compares with a URI's last path segment.
        val docs = listOf(
            doc("root", "Music", DIR),
            doc("sea", "海风.mp3", "audio/mpeg"),
            doc("notes", "notes.txt", "text/plain"),
            doc("sub", "夜晚", DIR),
            // No usable MIME type: the extension decides.
            doc("night", "夜曲.flac", "application/octet-stream"),
            doc("pick_ogg", "清晨.ogg", "audio/ogg"),
            doc("pick_txt", "readme.txt", "text/plain"),
        ).associateBy { it.getValue(DocumentsContract.Document.COLUMN_DOCUMENT_ID) as String }

        // Parent id to child ids. night sits under sub, so it is found only by descending from
        // root.
        val children = mapOf("root" to listOf("sea", "notes", "sub"), "sub" to listOf("night"))

        // DURATION is in milliseconds, 185_400 being 3 min 5.4 s. The second row has no artist,
        // album or duration.
        val mediaRows = listOf(
            mapOf(MediaStore.Audio.Media._ID to 7L, MediaStore.Audio.Media.TITLE to "晨光练习曲",
                MediaStore.Audio.Media.DISPLAY_NAME to "morning.mp3", MediaStore.Audio.Media.ARTIST to "本地歌手",
                MediaStore.Audio.Media.ALBUM to "练习", MediaStore.Audio.Media.DURATION to 185_400L,
                MediaStore.Audio.Media.MIME_TYPE to "audio/mpeg"),
            // No title: the file name without its extension stands in.
            mapOf(MediaStore.Audio.Media._ID to 8L, MediaStore.Audio.Media.TITLE to " ",
                MediaStore.Audio.Media.DISPLAY_NAME to "雨声.mp3", MediaStore.Audio.Media.ARTIST to null,
                MediaStore.Audio.Media.ALBUM to null, MediaStore.Audio.Media.DURATION to null,
                MediaStore.Audio.Media.MIME_TYPE to "audio/mpeg"),
        )
    }
}
