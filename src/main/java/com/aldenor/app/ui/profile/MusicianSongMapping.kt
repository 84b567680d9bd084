/*
 * Converts musician song DTOs into player songs and turns their review status codes into display
 * labels.
 */
package com.aldenor.app.ui.profile

import com.aldenor.app.models.MusicianSongDto
import com.aldenor.app.models.Song

/** 转为播放器用的歌曲，id 取负值 */
fun MusicianSongDto.toPlayerSong(): Song = Song(
    -id,
    title,
    artist,
    album,
    false,
    true,
    cover,
    coverPath,
    null,
    duration ?: 0,
    playCount ?: 0,
    0,
    createdAt,
    null,
    null,
    false,
    0,
)

/**
 * Listed codes get fixed labels, any other string is shown as is, and null shows a dash.
 */
fun musicianSongStatusLabel(status: String?): String = when (status) {
    "pending" -> "待审核"
    "active" -> "已上架"
    "taken_down" -> "已下架"
    "delete_requested" -> "删除审核中"
    "takedown_requested" -> "下架审核中"
    else -> status ?: "—"
}
