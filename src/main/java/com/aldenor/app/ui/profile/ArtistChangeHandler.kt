/*
 * Writes artist input to shared state; an edit of 201 or more characters is discarded whole,
 * keeping the prior text.
 */
package com.aldenor.app.ui.profile

import androidx.compose.runtime.MutableState

/**
 * 艺术家输入变更：限制 200 后写入。
 */
internal class ArtistChangeHandler(private val artist: MutableState<String>) : (String) -> Unit {

    override fun invoke(valueStr: String) {
        if (valueStr.length <= 200) artist.value = valueStr
    }
}
