package com.aldenor.app.models

// ===== 搜索 =====
data class SearchResponse(
    val songs: List<Song>?
)
