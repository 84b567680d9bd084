/*
 * Holds site appearance, page text, home-page section and coin recharge settings that Gson reads
 * from JSON, mapping each snake_case key named in @SerializedName onto a camelCase property. Every
 * property is nullable and defaults to null, so a key absent from the JSON, or sent as null,
 * leaves that property null, and any code reading a Theme has to supply its own fallback. The song
 * id settings for the hot, new, exclusive and AI sections are each held as one raw string rather
 * than a list. Recharge channels and amounts arrive as JSON arrays, and the per-coin rate and
 * background overlay as decimals. Limits and the AI category id are whole numbers.
 */
package com.aldenor.app.models

import com.google.gson.annotations.SerializedName

/**
 * As a data class, two themes with the same values compare equal, and copy() can replace single
 * settings while keeping the rest. Gson skips any JSON key that matches none of these serialized
 * names, so extra keys are ignored. A JSON value of the wrong type makes Gson throw during parsing
 * instead of leaving the property null.
 */
data class Theme(
    // --- 基础配置 ---
    @SerializedName("primary") val primaryColor: String? = null,
    @SerializedName("secondary") val secondaryColor: String? = null,
    @SerializedName("background") val backgroundDark: String? = null,
    @SerializedName("accent") val accentColor: String? = null,
    @SerializedName("font") val font: String? = null,
    @SerializedName("site_name") val siteName: String? = null,
    @SerializedName("logo_path") val logoPath: String? = null,
    @SerializedName("background_image") val backgroundImage: String? = null,
    @SerializedName("background_image_overlay") val backgroundImageOverlay: Double? = null,

    // --- 首页：Banner ---
    @SerializedName("hero_title") val heroTitle: String? = null,
    @SerializedName("hero_subtitle") val heroSubtitle: String? = null,
    @SerializedName("section_title") val sectionTitle: String? = null,

    // --- 首页：热门 ---
    @SerializedName("hot_limit") val hotLimit: Int? = null,
    @SerializedName("hot_song_ids") val hotSongIds: String? = null,

    // --- 首页：新歌 ---
    @SerializedName("new_section_title") val newSectionTitle: String? = null,
    @SerializedName("new_limit") val newLimit: Int? = null,
    @SerializedName("new_song_ids") val newSongIds: String? = null,

    // --- 首页：专属 ---
    @SerializedName("exclusive_section_title") val exclusiveSectionTitle: String? = null,
    @SerializedName("exclusive_limit") val exclusiveLimit: Int? = null,
    @SerializedName("exclusive_song_ids") val exclusiveSongIds: String? = null,

    // --- 首页：AI推荐 ---
    @SerializedName("ai_section_title") val aiSectionTitle: String? = null,
    @SerializedName("ai_limit") val aiLimit: Int? = null,
    @SerializedName("ai_category_id") val aiCategoryId: Int? = null,
    @SerializedName("ai_song_ids") val aiSongIds: String? = null,

    // --- 搜索页 ---
    @SerializedName("search_placeholder") val searchPlaceholder: String? = null,
    @SerializedName("index_empty_text") val indexEmptyText: String? = null,

    // --- 我的/其他 ---
    @SerializedName("lib_title") val libTitle: String? = null,
    @SerializedName("lib_empty_text") val libEmptyText: String? = null,
    @SerializedName("register_title") val registerTitle: String? = null,
    @SerializedName("register_subtitle") val registerSubtitle: String? = null,
    @SerializedName("register_footer") val registerFooter: String? = null,
    @SerializedName("register_link_text") val registerLinkText: String? = null,
    @SerializedName("login_title") val loginTitle: String? = null,
    @SerializedName("login_subtitle") val loginSubtitle: String? = null,
    @SerializedName("login_footer") val loginFooter: String? = null,
    @SerializedName("login_link_text") val loginLinkText: String? = null,

    // --- 金币与充值 ---
    @SerializedName("coin_name") val coinName: String? = null,
    @SerializedName("coin_recharge_text") val coinRechargeText: String? = null,
    @SerializedName("coin_recharge_image") val coinRechargeImage: String? = null,

    @SerializedName("recharge_mode") val rechargeMode: String? = null,
    @SerializedName("recharge_channels") val rechargeChannels: List<String>? = null,
    @SerializedName("recharge_amounts") val rechargeAmounts: List<Double>? = null,
    @SerializedName("recharge_rmb_per_coin") val rechargeRmbPerCoin: Double? = null
)
