/*
 * Stores typed album text into shared state, but ignores any edit longer than 200 characters.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 专辑输入变更：限制 200 后写入。
 */
internal class AlbumChangeHandler(private val album: MutableState<String>) : (String) -> Unit {

    override fun invoke(valueStr: String) {
        if (valueStr.length <= 200) album.value = valueStr
    }
}
