package com.aldenor.app.util

import com.aldenor.app.models.Song

/** 未登录时在线试听的时长上限：35 秒 */
const val GUEST_PREVIEW_MILLIS = 35_000L

/** 非本地音频（没有 localContentUri）的歌曲受试听限制；null 不受限 */
fun Song?.isGuestLimitedOnlinePlayback(): Boolean =
    this != null && localContentUri.isNullOrBlank()
