/*
 * Shows a search box over a SongList. The query, the last results and the last error live in
 * remembered state. Only the keyboard's search action triggers a request: search() trims the query
 * and launches the call in a coroutine scope tied to this composition. A successful reply replaces
 * the results, and an error goes to the error state. Both are passed to SongList, which also
 * receives the caller's click and favourite callbacks.
 */
package com.aldenor.app.ui.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import com.aldenor.app.api.ApiClient
import com.aldenor.app.models.Song
import com.aldenor.app.ui.common.SongList
import com.aldenor.app.ui.common.fetchOrError
import com.aldenor.app.ui.theme.LocalAppLayoutMetrics
import com.aldenor.app.ui.theme.LocalAppTheme
import kotlinx.coroutines.launch

/** 搜索页：输入关键词后按键盘「搜索」发起 GET api/search?q=；关键词为空时不发请求。 */
@Composable
fun SearchScreen(
    onSongClick: (Song, List<Song>) -> Unit,
    favoriteIds: Set<Int>,
    onToggleFavorite: (Song) -> Unit,
) {
    val metrics = LocalAppLayoutMetrics.current
    // The theme's placeholder is used only when it is non-blank. A missing theme, a null value or
    // a blank string leaves the placeholder slot empty.
    val placeholder = LocalAppTheme.current?.searchPlaceholder?.takeIf { it.isNotBlank() }
    // This scope is cancelled when the screen leaves composition, which also cancels any request
    // still in flight.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<Song>()) }
    var error by remember { mutableStateOf<String?>(null) }

    fun search() {
        val q = query.trim()
        // For example, "  " trims to "" and sends nothing, while " jazz " sends "jazz".
        if (q.isEmpty()) return
        scope.launch {
            // The old error is cleared before each request. The old results stay on screen until a
            // reply replaces them.
            error = null
            // results change only when fetchOrError returns a value. A null songs field becomes an
            // empty list.
            fetchOrError({ error = it }) { ApiClient.api.search(q) }?.let { results = it.songs.orEmpty() }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = metrics.horizontalPadding)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = metrics.verticalContentPadding),
            placeholder = placeholder?.let { { Text(it) } },
            leadingIcon = searchLeadingIcon,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
        )
        // Only bottom padding is added, so the last row clears the edge.
        SongList(results, error, onSongClick, favoriteIds, onToggleFavorite, PaddingValues(bottom = metrics.verticalContentPadding))
    }
}
