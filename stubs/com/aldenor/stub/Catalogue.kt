// Stand-in for the app's backend, for the tests and the start command: the state it serves and
// the small catalogue it starts from (StandInBackend.reset() puts this back). Not app code.
package com.aldenor.stub

import com.google.gson.annotations.SerializedName
import java.time.YearMonth
import java.time.ZoneOffset

/** A file or text part of a multipart request, as it arrived. */
class Upload(val filename: String?, val contentType: String?, val bytes: ByteArray) {
    val text get() = String(bytes)
}

data class User(
    val id: Int,
    var username: String,
    var nickname: String?,
    var email: String,
    var password: String,
    var coins: Int,
    var isMusician: Boolean = false,
    var avatar: String? = null,
    var avatarFile: Upload? = null,
    /** Song ids in the order they were added. */
    val favourites: LinkedHashSet<Int> = LinkedHashSet(),
    /** Song ids, most recent first, each once. */
    val history: MutableList<Int> = mutableListOf(),
    val coinLogs: MutableList<CoinLog> = mutableListOf(),
)

data class Category(val id: Int, val name: String, @SerializedName("coin_price") val coinPrice: Int)

/** What songs and videos share: a price of their own, or else their category's. */
interface Item {
    val id: Int
    var title: String
    var categoryId: Int?
    var price: Int?
    var downloadCount: Int
}

/** A catalogue song (ownerId null) or a musician's song (ownerId = the musician's user id). */
data class SongRow(
    override val id: Int,
    override var title: String,
    var artist: String,
    var album: String,
    override var categoryId: Int?,
    override var price: Int?,
    var duration: Int,
    var playCount: Int,
    var createdAt: String,
    var lyrics: String? = null,
    var synced: Boolean = false,
    val ownerId: Int? = null,
    /** active, pending, taken_down, takedown_requested or delete_requested. */
    var status: String = "active",
    var homeSection: String = "",
    var requestReason: String? = null,
    var requestAt: String? = null,
    override var downloadCount: Int = 0,
    var audio: Upload? = null,
    var cover: Upload? = null,
) : Item

data class VideoRow(
    override val id: Int,
    override var title: String,
    var artist: String,
    override var categoryId: Int?,
    override var price: Int?,
    var playCount: Int,
    override var downloadCount: Int = 0,
) : Item

data class Announcement(
    val id: Int,
    val title: String,
    val content: String,
    val audience: String,
    @SerializedName("created_at") val createdAt: String,
)

data class Carousel(
    val id: Int,
    @SerializedName("image_path") val imagePath: String,
    val title: String,
    @SerializedName("link_url") val linkUrl: String,
)

data class Notification(
    val id: Int,
    @Transient val userId: Int,
    val title: String,
    val content: String,
    @SerializedName("link_type") val linkType: String?,
    @SerializedName("link_id") val linkId: Int?,
    @SerializedName("is_read") var read: Boolean,
    @SerializedName("created_at") val createdAt: String,
)

data class ChatMessage(
    val id: Int,
    @Transient val userId: Int,
    /** user or bot. */
    val role: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String,
)

data class CoinLog(
    val amount: Int,
    /** recharge / wechat_pay / alipay_pay, deduct or adjust. */
    val kind: String,
    @SerializedName("resource_type") val resourceType: String?,
    @SerializedName("resource_title") val resourceTitle: String?,
    @SerializedName("created_at") val createdAt: String,
)

data class Order(
    val id: Int,
    val userId: Int,
    val coins: Int,
    val channel: String,
    val amountRmb: Double,
    /** unpaid until a test calls StandInBackend.markOrderPaid. */
    var status: String,
    val createdAt: String,
)

data class Application(
    val userId: Int,
    val stageName: String,
    val intro: String,
    /** pending, approved or rejected; a user without one has status "none". */
    var status: String,
    var rejectReason: String?,
    val appliedAt: String,
    val files: Map<String, Upload>,
)

/** Coins a musician's song brought in one month (gross, before the site's cut). */
data class Earning(val songId: Int, val year: Int, val month: Int, val coin: Int)

private const val LRC = """[00:00.00]晨光序曲 - 林岚
[00:04.00]第一缕光落在窗台
[00:09.00]风把昨夜轻轻吹开
[00:14.00]我在晨光里等你来
[00:20.00]让旋律替我说明白"""

private const val PLAIN = """雨落在信纸上
字迹慢慢晕开
我把想念折好
寄往没有你的窗台"""

internal fun StandInBackend.seed() {
    theme.putAll(linkedMapOf(
        "primary" to "#1DB954", "secondary" to "#535353", "background" to "#121212", "accent" to "#FF6B6B",
        "font" to "sans-serif", "site_name" to "AldeNor",
        "hero_title" to "听见每一天", "hero_subtitle" to "热门、新歌与独家，一站收听",
        "section_title" to "热门推荐", "hot_limit" to 5,
        "new_section_title" to "最新上架", "new_limit" to 5,
        "exclusive_section_title" to "独家首发", "exclusive_limit" to 3, "exclusive_song_ids" to "4",
        "ai_section_title" to "AI 音乐", "ai_limit" to 4, "ai_category_id" to 3,
        "search_placeholder" to "搜索歌曲、歌手或专辑", "index_empty_text" to "暂无歌曲",
        "lib_title" to "曲库", "lib_empty_text" to "该分类下暂无歌曲",
        "login_title" to "登录", "register_title" to "注册",
        "coin_name" to "乐币", "coin_recharge_text" to "乐币充值请联系站长或客服",
        "recharge_mode" to "api", "recharge_channels" to listOf("wechat", "alipay"),
        "recharge_amounts" to listOf(10.0, 30.0, 50.0, 100.0), "recharge_rmb_per_coin" to 2.0,
    ))
    categories += listOf(Category(1, "流行", 0), Category(2, "摇滚", 3), Category(3, "AI 音乐", 0))
    videoCategories += listOf(Category(11, "官方MV", 0), Category(12, "现场", 4))
    songs += listOf(
        SongRow(1, "晨光序曲", "林岚", "晨光", 1, null, 215, 120, "2024-09-01T08:00:00Z", LRC, true),
        SongRow(2, "雨夜书信", "林岚", "晨光", 1, null, 198, 80, "2024-10-12T08:00:00Z", PLAIN),
        SongRow(3, "山海之间", "周屿", "远行", 2, null, 242, 200, "2024-11-20T08:00:00Z"),
        SongRow(4, "星河独白", "周屿", "远行", 2, 30, 260, 50, "2025-01-08T08:00:00Z"),
        SongRow(5, "电子晨曦", "AI 作曲家", "合成之梦", 3, null, 180, 30, "2025-02-14T08:00:00Z"),
        SongRow(6, "机械之梦", "AI 作曲家", "合成之梦", 3, 2, 176, 10, "2025-03-03T08:00:00Z"),
        SongRow(101, "海边的信", "阿屿", "海边", 1, null, 200, 40, "2025-01-20T08:00:00Z", ownerId = 2),
        SongRow(102, "旧照片", "阿屿", "海边", 1, null, 190, 0, "2025-03-10T08:00:00Z", ownerId = 2, status = "pending"),
        SongRow(103, "夏夜微风", "阿屿", "海边", 2, null, 205, 15, "2024-12-05T08:00:00Z", ownerId = 2,
            status = "taken_down", requestReason = "版本需要重新混音", requestAt = "2025-02-01T10:00:00Z"),
        SongRow(104, "告别之前", "阿屿", "海边", 1, null, 185, 8, "2024-12-20T08:00:00Z", ownerId = 2,
            status = "takedown_requested", requestReason = "合约到期", requestAt = "2025-03-01T10:00:00Z"),
    )
    videos += listOf(
        VideoRow(1, "晨光序曲 MV", "林岚", 11, null, 300),
        VideoRow(2, "山海之间 现场版", "周屿", 12, null, 150),
        VideoRow(3, "电子晨曦 视觉版", "AI 作曲家", 11, 3, 60),
    )
    announcements += listOf(
        Announcement(1, "欢迎来到 AldeNor", "新版上线：首页推荐、曲库与音乐机器人。", "all", "2025-01-01T08:00:00Z"),
        Announcement(2, "充值说明", "乐币可用于下载付费歌曲与 MV。", "all", "2025-02-01T08:00:00Z"),
    )
    carousel += listOf(
        Carousel(1, "carousel/1.png", "新歌推荐：机械之梦", "/player/6"),
        Carousel(2, "carousel/2.png", "独家首发：星河独白", "/player/4"),
    )
    users += User(1, StandInBackend.USER, "小听", "listener@aldenor.test", StandInBackend.PASSWORD, 23)
    users += User(2, StandInBackend.MUSICIAN, "阿屿", "musician@aldenor.test", StandInBackend.MUSICIAN_PASSWORD, 100, isMusician = true)
    users[0].favourites += listOf(1, 3)
    users[0].history += listOf(3, 1)
    users[0].coinLogs += listOf(
        CoinLog(30, "wechat_pay", "recharge", "充值 15.0 元", "2025-01-05T09:00:00Z"),
        CoinLog(-3, "deduct", "song", "山海之间", "2025-01-06T20:00:00Z"),
        CoinLog(-4, "deduct", "video", "山海之间 现场版", "2025-02-02T21:00:00Z"),
    )
    users[1].coinLogs += CoinLog(100, "alipay_pay", "recharge", "充值 50.0 元", "2024-12-01T09:00:00Z")
    applications[2] = Application(2, "阿屿", "独立音乐人，写海边的歌。", "approved", null, "2024-11-01T08:00:00Z", emptyMap())
    val now = YearMonth.now(ZoneOffset.UTC)
    earnings += listOf(Earning(101, 2025, 1, 30), Earning(101, 2025, 2, 20), Earning(103, 2025, 1, 10), Earning(101, now.year, now.monthValue, 5))
    notifications += listOf(
        Notification(1, 1, "新歌上架", "《机械之梦》已上架，快来听听", "song", 6, false, "2025-03-03T09:00:00Z"),
        Notification(2, 1, "独家首发", "《星河独白》独家首发", "song", 4, false, "2025-01-08T09:00:00Z"),
        Notification(3, 1, "欢迎", "欢迎使用 AldeNor 音乐机器人", null, null, true, "2025-01-01T09:00:00Z"),
        Notification(4, 2, "审核通过", "《海边的信》已通过审核", "song", 101, false, "2025-01-21T09:00:00Z"),
    )
    messages += ChatMessage(1, 1, "bot", "你好，我是音乐机器人，告诉我歌名或歌手，我帮你找歌。", "2025-01-01T08:00:00")
}
