// Stand-in for the app's backend (the real one can't be had here), for the tests and the start
// command: a MockWebServer on 127.0.0.1 that answers every call of the app's ApiService from the
// in-memory state in Catalogue.kt. Not app code; it lives on the test class path only.
package com.aldenor.stub

import com.google.gson.Gson
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

object StandInBackend {
    const val USER = "listener"
    const val PASSWORD = "listen123"
    const val MUSICIAN = "musician"
    const val MUSICIAN_PASSWORD = "music123"
    /** Length of the sine tone served for every song and video. */
    const val MEDIA_SECONDS = 40
    private const val SITE_CUT_PERCENT = 20

    val users = mutableListOf<User>()
    /** Catalogue songs and musicians' songs (ownerId set); only status "active" ones are listed. */
    val songs = mutableListOf<SongRow>()
    val categories = mutableListOf<Category>()
    val videos = mutableListOf<VideoRow>()
    val videoCategories = mutableListOf<Category>()
    val announcements = mutableListOf<Announcement>()
    val carousel = mutableListOf<Carousel>()
    val notifications = mutableListOf<Notification>()
    val messages = mutableListOf<ChatMessage>()
    val orders = mutableListOf<Order>()
    /** Musician applications by user id. */
    val applications = mutableMapOf<Int, Application>()
    val earnings = mutableListOf<Earning>()
    /** The theme as served (JSON keys as in the app's Theme). */
    val theme = linkedMapOf<String, Any?>()
    /** Last code sent to each email (send-code and send-change-email-code). */
    val codes = mutableMapOf<String, String>()
    /** Bearer token to user id. */
    val tokens = mutableMapOf<String, Int>()
    private var nextId = 1000

    private val gson = Gson()
    private var server: MockWebServer? = null
    var baseUrl = "http://127.0.0.1/"
        private set

    /** A path prefix whose requests are cut off at once, as when the network is down (reset clears it). */
    @Volatile var unreachable: String? = null

    /** Starts the server once per class loader and points `aldenor.api.base_url` at it. */
    @Synchronized
    fun start(): String {
        val s = server ?: MockWebServer().also {
            it.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (unreachable?.let { request.path.orEmpty().startsWith(it) } == true) {
                        MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                    } else handle(request)
            }
            it.start(InetAddress.getByName("127.0.0.1"), 0)
            server = it
        }
        baseUrl = "http://127.0.0.1:${s.port}/"
        System.setProperty("aldenor.api.base_url", baseUrl)
        return baseUrl
    }

    /** Puts the initial catalogue and users back and forgets tokens, codes and orders. */
    @Synchronized
    fun reset() {
        listOf(users, songs, categories, videos, videoCategories, announcements, carousel, notifications,
            messages, orders, earnings).forEach { it.clear() }
        listOf(applications, theme, codes, tokens).forEach { it.clear() }
        seed()
        nextId = 1000
        unreachable = null
    }

    // ---- test hooks ----

    @Synchronized
    fun sentCode(email: String): String? = codes[email.trim()]

    /** The billing stand-in: an order stays unpaid until this credits its coins. */
    @Synchronized
    fun markOrderPaid(orderId: Int) {
        val o = orders.first { it.id == orderId }
        if (o.status == "paid") return
        o.status = "paid"
        val u = users.first { it.id == o.userId }
        u.coins += o.coins
        val kind = when (o.channel) { "wechat" -> "wechat_pay"; "alipay" -> "alipay_pay"; else -> "recharge" }
        u.coinLogs += CoinLog(o.coins, kind, "recharge", "充值 ${o.amountRmb} 元", now())
    }

    /** A fresh Bearer token for a known user, for tests that start signed in. */
    @Synchronized
    fun tokenFor(username: String): String = issueToken(users.first { it.username == username })

    fun user(username: String): User = users.first { it.username == username }

    // ---- HTTP ----

    private class Fail(val code: Int, message: String) : Exception(message)

    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private fun json(code: Int, body: Any?) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    @Synchronized
    private fun handle(r: RecordedRequest): MockResponse = try {
        when (val out = route(r)) {
            is MockResponse -> out
            else -> json(200, out)
        }
    } catch (e: Fail) {
        json(e.code, mapOf("success" to false, "error" to e.message))
    } catch (e: Exception) {
        json(500, mapOf("success" to false, "error" to e.toString()))
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun issueToken(u: User) = UUID.randomUUID().toString().also { tokens[it] = u.id }

    private fun coinName() = theme["coin_name"]

    private fun price(i: Item) =
        i.price ?: (if (i is VideoRow) videoCategories else categories).find { it.id == i.categoryId }?.coinPrice ?: 0

    private fun listed() = songs.filter { it.status == "active" }

    /** A positive id is a listed song; a negative one is a musician's song as the app plays it (-id). */
    private fun findSong(id: Int) =
        songs.find { if (id > 0) it.id == id && it.status == "active" else it.id == -id && it.ownerId != null }
            ?: fail(404, "歌曲不存在")

    private fun findVideo(id: Int) = videos.find { it.id == id } ?: fail(404, "视频不存在")

    private fun songJson(s: SongRow, id: Int = s.id) = linkedMapOf(
        "id" to id, "title" to s.title, "artist" to s.artist, "album" to s.album,
        "isShared" to false, "isMusician" to (s.ownerId != null),
        "cover" to "${baseUrl}media/cover/song/${s.id}.png", "cover_path" to "covers/song_${s.id}.png",
        "file_basename" to "song_${s.id}.wav", "duration" to s.duration, "play_count" to s.playCount,
        "download_count" to s.downloadCount, "created_at" to s.createdAt,
        "category" to categories.find { it.id == s.categoryId },
        "lyrics_synced" to s.synced, "download_coin_price" to price(s),
    )

    private fun videoJson(v: VideoRow) = linkedMapOf(
        "id" to v.id, "title" to v.title, "artist" to v.artist,
        "cover" to "${baseUrl}media/cover/video/${v.id}.png", "cover_path" to "covers/video_${v.id}.png",
        "play_count" to v.playCount, "download_count" to v.downloadCount,
        "category" to videoCategories.find { it.id == v.categoryId }, "download_coin_price" to price(v),
    )

    private fun meJson(u: User) = linkedMapOf(
        "id" to u.id, "username" to u.username, "nickname" to u.nickname, "email" to u.email,
        "avatar" to (u.avatar ?: "default.png"), "coin_balance" to u.coins.toDouble(),
        "coin_name" to coinName(), "is_musician" to u.isMusician,
    )

    private fun loginJson(u: User) = linkedMapOf(
        "success" to true, "user" to mapOf("id" to u.id, "username" to u.username, "nickname" to u.nickname),
        "access_token" to issueToken(u), "token_type" to "bearer",
    )

    private fun earned(s: SongRow) = earnings.filter { it.songId == s.id }.sumOf { it.coin }

    private fun musicianSongJson(s: SongRow) = linkedMapOf(
        "id" to s.id, "title" to s.title, "artist" to s.artist, "album" to s.album,
        "category_id" to s.categoryId, "category_name" to categories.find { it.id == s.categoryId }?.name,
        "cover_path" to "covers/song_${s.id}.png", "cover" to "${baseUrl}media/cover/song/${s.id}.png",
        "duration" to s.duration, "play_count" to s.playCount, "coin_earned" to earned(s), "status" to s.status,
        "request_reason" to s.requestReason, "request_at" to s.requestAt, "created_at" to s.createdAt,
        "play_url" to "${baseUrl}media/song/-${s.id}.wav",
    )

    private fun multipart(r: RecordedRequest): Map<String, Upload> {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "需要 multipart 请求")
        val parts = linkedMapOf<String, Upload>()
        MultipartReader(r.body.clone(), boundary).use { reader ->
            while (true) {
                val p = reader.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                parts[name] = Upload(file, p.headers["Content-Type"], p.body.readByteArray())
            }
        }
        return parts
    }

    private fun route(r: RecordedRequest): Any? {
        val url = r.requestUrl!!
        val path = url.encodedPath.trim('/')
        val key = "${r.method} $path"
        val user = r.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
            ?.let { tokens[it] }?.let { id -> users.find { it.id == id } }
        fun me() = user ?: fail(401, "请先登录")
        fun musician() = me().takeIf { it.isMusician } ?: fail(403, "您还不是认证音乐人")
        val body: Map<*, *> by lazy {
            runCatching { gson.fromJson(r.body.clone().readUtf8(), Map::class.java) }.getOrNull() ?: emptyMap<Any, Any>()
        }
        fun str(k: String) = (body[k] as? String).orEmpty()
        fun q(k: String) = url.queryParameter(k)
        var g = emptyList<String>()
        fun on(pattern: String) = Regex(pattern).matchEntire(key)?.also { g = it.groupValues } != null
        fun id() = g[1].toInt()

        return when {
            path.startsWith("media/") -> media(r, path.removePrefix("media/"), user)
            // ---- api ----
            on("GET api/home") -> {
                val list = listed()
                fun lim(k: String) = (theme[k] as Number).toInt()
                val exclusiveIds = theme["exclusive_song_ids"].toString().split(',').mapNotNull { it.trim().toIntOrNull() }
                linkedMapOf(
                    "theme" to theme,
                    "hot_songs" to list.sortedByDescending { it.playCount }.take(lim("hot_limit")).map { songJson(it) },
                    "new_songs" to list.sortedByDescending { it.createdAt }.take(lim("new_limit")).map { songJson(it) },
                    "exclusive_songs" to exclusiveIds.mapNotNull { id -> list.find { it.id == id } }.take(lim("exclusive_limit")).map { songJson(it) },
                    "ai_songs" to list.filter { it.categoryId == lim("ai_category_id") }.take(lim("ai_limit")).map { songJson(it) },
                    "carousel" to carousel,
                    "videos" to videos.map { videoJson(it) },
                    "video_categories" to videoCategories,
                )
            }
            on("GET api/library") -> {
                val cid = q("category_id")?.toIntOrNull()
                linkedMapOf("theme" to theme, "songs" to listed().filter { cid == null || it.categoryId == cid }.map { songJson(it) },
                    "categories" to categories, "current_category_id" to cid)
            }
            on("GET api/theme") -> theme
            on("GET api/watermark_config") -> mapOf(
                "video" to mapOf("enabled" to true, "imageUrl" to "${baseUrl}media/watermark.png", "position" to "top-right"),
                "song" to mapOf("enabled" to true, "audioUrl" to "${baseUrl}media/watermark.wav",
                    "timeRanges" to listOf(mapOf("start" to 10.0, "end" to 12.0))),
            )
            on("GET api/announcements") -> mapOf("announcements" to announcements.sortedByDescending { it.id })
            on("GET api/song/(-?\\d+)") -> songJson(findSong(id()), id())
            on("GET api/video/(\\d+)") -> videoJson(findVideo(id()))
            on("GET api/play_url") -> {
                val sid = q("song_id")?.toIntOrNull()
                val vid = q("video_id")?.toIntOrNull()
                val url = when {
                    sid != null -> findSong(sid).let { "${baseUrl}media/song/$sid.wav" }
                    vid != null -> findVideo(vid).let { "${baseUrl}media/video/$vid.wav" }
                    else -> fail(404, "未找到可播放的内容")
                }
                mapOf("url" to url, "storage" to "local")
            }
            on("POST api/song/(-?\\d+)/play") -> {
                val s = findSong(id())
                s.playCount++
                user?.history?.let { h -> h.remove(s.id); h.add(0, s.id) }
                mapOf("success" to true, "play_count" to s.playCount)
            }
            on("GET api/song/(-?\\d+)/lyrics") -> findSong(id()).let { mapOf("lyrics" to it.lyrics, "synced" to it.synced) }
            on("GET api/download/check") -> {
                val id = q("id")?.toIntOrNull() ?: fail(400, "缺少 id")
                val required = price(if (q("type") == "video") findVideo(id) else findSong(id))
                val balance = user?.coins ?: 0
                mapOf("coin_name" to coinName(), "required" to required, "balance" to balance, "can_download" to (balance >= required))
            }
            on("GET api/search") -> {
                val term = q("q").orEmpty().trim().lowercase()
                val hits = if (term.isEmpty()) emptyList() else
                    listed().filter { s -> listOf(s.title, s.artist, s.album).any { it.lowercase().contains(term) } }
                mapOf("songs" to hits.map { songJson(it) })
            }
            on("GET api/videos") -> {
                val cid = q("category_id")?.toIntOrNull()
                mapOf("videos" to videos.filter { cid == null || it.categoryId == cid }.map { videoJson(it) })
            }
            on("GET api/video_categories") -> mapOf("categories" to videoCategories)
            on("GET api/favorites") -> mapOf("songs" to me().favourites.reversed().mapNotNull { id -> songs.find { it.id == id } }.map { songJson(it) })
            on("GET api/history") -> {
                val limit = q("limit")?.toIntOrNull() ?: 50
                mapOf("songs" to me().history.mapNotNull { id -> songs.find { it.id == id } }.take(limit).map { songJson(it) })
            }
            on("(POST|DELETE) api/favorite/(-?\\d+)") -> {
                val u = me()
                val s = findSong(g[2].toInt())
                val add = g[1] == "POST"
                if (add) u.favourites.add(s.id) else u.favourites.remove(s.id)
                mapOf("success" to true, "favorited" to add)
            }
            // ---- auth/api ----
            on("POST auth/api/login") -> {
                val u = users.find { it.username == str("username").trim() && it.password == str("password") }
                    ?: fail(401, "用户名或密码错误")
                loginJson(u)
            }
            on("POST auth/api/(send-code|send-change-email-code)") -> {
                if (g[1] == "send-change-email-code") me()
                val email = str("email").trim()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "邮箱格式不正确")
                if (users.any { it.email.equals(email, true) }) fail(400, "该邮箱已被使用")
                // No mail leaves this stub. The reply says the code was sent to the address, but
                // the random six-digit code is only stored in codes, where sentCode reads it back.
                // A second request for the same address replaces the earlier code.
                codes[email] = "%06d".format(Random.nextInt(1_000_000))
                mapOf("success" to true, "message" to "验证码已发送至 $email")
            }
            on("POST auth/api/register") -> {
                val username = str("username").trim()
                val email = str("email").trim()
                when {
                    username.isEmpty() -> "请输入用户名"
                    users.any { it.username == username } -> "用户名已存在"
                    users.any { it.email.equals(email, true) } -> "该邮箱已被使用"
                    codes[email] == null || codes[email] != str("verification_code").trim() -> "验证码错误或已过期"
                    str("password").length < 6 -> "密码至少6个字符"
                    str("password") != str("confirm_password") -> "两次输入的密码不一致"
                    else -> null
                }?.let { fail(400, it) }
                codes.remove(email)
                val u = User(nextId++, username, str("nickname").trim().ifEmpty { null }, email, str("password"), 0)
                users += u
                loginJson(u)
            }
            on("GET auth/api/me") -> mapOf("user" to meJson(me()))
            on("PATCH auth/api/me") -> {
                val u = me()
                val n = str("nickname").trim()
                if (n.isEmpty() || n.length > 8) fail(400, "昵称需为1到8个字")
                u.nickname = n
                mapOf("success" to true, "user" to meJson(u))
            }
            on("POST auth/api/change-email") -> {
                val u = me()
                val email = str("email").trim()
                if (codes[email] == null || codes[email] != str("verification_code").trim()) fail(400, "验证码错误或已过期")
                if (users.any { it !== u && it.email.equals(email, true) }) fail(400, "该邮箱已被使用")
                codes.remove(email)
                u.email = email
                mapOf("success" to true, "user" to meJson(u))
            }
            on("POST auth/api/change-password") -> {
                val u = me()
                val pw = str("new_password")
                if (pw.length < 6) fail(400, "新密码至少6个字符")
                if (pw != str("confirm_password")) fail(400, "两次输入的密码不一致")
                u.password = pw
                mapOf("success" to true, "message" to "密码已修改，请重新登录")
            }
            on("POST auth/api/logout") -> {
                tokens.remove(r.getHeader("Authorization")?.removePrefix("Bearer")?.trim())
                mapOf("success" to true)
            }
            on("POST auth/profile/avatar") -> {
                val u = me()
                val part = multipart(r)["avatar"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "请选择图片")
                val ext = part.filename?.substringAfterLast('.', "jpg") ?: "jpg"
                u.avatarFile = part
                u.avatar = "${baseUrl}media/avatar/${u.id}/${nextId++}.$ext"
                mapOf("success" to true, "avatarUrl" to u.avatar)
            }
            // ---- robot ----
            on("GET api/robot/chat") -> mapOf("list" to messages.filter { it.userId == me().id }, "ai_available" to false)
            on("POST api/robot/send") -> {
                val u = me()
                val text = str("content").trim()
                if (text.isEmpty()) fail(400, "内容不能为空")
                val found = listed().filter { text.contains(it.title) || text.contains(it.artist) }
                val reply = if (found.isEmpty()) "没有找到相关歌曲，试试告诉我歌名或歌手。"
                else "为你找到：" + found.joinToString("、") { "《${it.title}》- ${it.artist}" }
                // Chat times end in HH:mm:ss, without a zone, as the app's chat bubbles read them.
                val at = now().removeSuffix("Z")
                val mine = ChatMessage(nextId++, u.id, "user", text, at)
                val bot = ChatMessage(nextId++, u.id, "bot", reply, at)
                messages += listOf(mine, bot)
                mapOf("success" to true, "ai_available" to false, "user_msg" to mine, "bot_msg" to bot)
            }
            on("GET api/robot/notifications") -> {
                val mine = notifications.filter { it.userId == me().id }
                mapOf("unread" to mine.count { !it.read }, "list" to mine.sortedByDescending { it.id })
            }
            on("POST api/robot/notifications/(\\d+)/read") -> {
                val n = notifications.find { it.id == id() && it.userId == me().id } ?: fail(404, "通知不存在")
                n.read = true
                mapOf("success" to true)
            }
            on("POST api/robot/notifications/read_all") -> {
                val unread = notifications.filter { it.userId == me().id && !it.read }
                unread.forEach { it.read = true }
                mapOf("success" to true, "updated" to unread.size)
            }
            // ---- musician ----
            on("GET api/musician/status") -> {
                val u = me()
                val a = applications[u.id]
                linkedMapOf("status" to (a?.status ?: "none"), "stage_name" to a?.stageName, "intro" to a?.intro,
                    "reject_reason" to a?.rejectReason, "applied_at" to a?.appliedAt, "is_musician" to u.isMusician)
            }
            on("POST api/musician/apply") -> {
                val u = me()
                if (u.isMusician || applications[u.id]?.status == "pending") fail(400, "已提交过申请，请勿重复提交")
                val parts = multipart(r)
                val stage = parts["stage_name"]?.text?.trim().orEmpty()
                val files = parts.filterValues { it.filename != null }
                if (stage.isEmpty()) fail(400, "请填写艺名")
                if (files.size < 2) fail(400, "请上传作品与截图")
                applications[u.id] = Application(u.id, stage, parts["intro"]?.text?.trim().orEmpty(), "pending", null, now(), files)
                mapOf("success" to true, "message" to "申请已提交，请等待审核")
            }
            on("GET api/musician/songs") -> {
                val mine = songs.filter { it.ownerId == musician().id }.sortedByDescending { it.createdAt }
                mapOf("songs" to mine.map { musicianSongJson(it) }, "total_coin_earned" to mine.sumOf { earned(it) }, "coin_name" to coinName())
            }
            on("POST api/musician/songs") -> {
                val u = musician()
                val parts = multipart(r)
                val title = parts["title"]?.text?.trim().orEmpty()
                if (title.isEmpty()) fail(400, "请填写歌名")
                val audio = parts["audio"]?.takeIf { it.bytes.isNotEmpty() } ?: fail(400, "请上传音频")
                val lyrics = parts["lyrics"]?.text?.trim()?.ifEmpty { null }
                val s = SongRow(nextId++, title,
                    parts["artist"]?.text?.trim()?.ifEmpty { null } ?: applications[u.id]?.stageName ?: u.username,
                    parts["album"]?.text?.trim().orEmpty(), parts["category_id"]?.text?.trim()?.toIntOrNull(), null,
                    parts["duration"]?.text?.trim()?.toDoubleOrNull()?.times(60)?.roundToInt() ?: 0, 0, now(), lyrics,
                    lyrics?.let { Regex("^\\[\\d+:\\d+", RegexOption.MULTILINE).containsMatchIn(it) } == true,
                    ownerId = u.id, status = "pending", homeSection = parts["home_section"]?.text?.trim().orEmpty(),
                    audio = audio, cover = parts["cover"] ?: parts["photo"])
                songs += s
                mapOf("success" to true, "song" to musicianSongJson(s))
            }
            on("GET api/musician/categories") -> mapOf("categories" to categories.map { mapOf("id" to it.id, "name" to it.name) })
            on("GET api/musician/home_section_options") -> mapOf("options" to listOf(
                "" to "不推荐", "hot" to theme["section_title"], "new" to theme["new_section_title"],
                "exclusive" to theme["exclusive_section_title"], "ai" to theme["ai_section_title"],
            ).map { (v, l) -> mapOf("value" to v, "label" to l) })
            on("GET api/musician/earnings") -> {
                val ids = songs.filter { it.ownerId == musician().id }.map { it.id }.toSet()
                val current = YearMonth.now(ZoneOffset.UTC)
                val months = earnings.filter { it.songId in ids }.groupBy { YearMonth.of(it.year, it.month) }
                    .toSortedMap(reverseOrder()).map { (ym, es) ->
                        val gross = es.sumOf { it.coin }
                        val cut = gross * SITE_CUT_PERCENT / 100
                        val settled = ym < current
                        linkedMapOf("year" to ym.year, "month" to ym.monthValue, "gross_coin" to gross,
                            "site_deduction_coin" to cut, "musician_coin" to gross - cut, "is_settled" to settled,
                            "settled_at" to (if (settled) "${ym.plusMonths(1)}-01T00:00:00Z" else null),
                            "settlement_method_label" to (if (settled) "乐币结算" else null))
                    }
                mapOf("months" to months, "coin_name" to coinName())
            }
            on("POST api/musician/songs/(\\d+)/(request_takedown|request_delete)") -> {
                val u = musician()
                val s = songs.find { it.id == id() && it.ownerId == u.id } ?: fail(404, "歌曲不存在")
                val takedown = g[2] == "request_takedown"
                if (s.status !in (if (takedown) setOf("active") else setOf("active", "taken_down"))) fail(400, "当前状态不可申请")
                s.status = if (takedown) "takedown_requested" else "delete_requested"
                s.requestReason = str("reason").trim().ifEmpty { null }
                s.requestAt = now()
                mapOf("success" to true, "message" to if (takedown) "下架申请已提交" else "删除申请已提交")
            }
            // ---- coins and recharge ----
            on("GET api/me/coin_logs") -> mapOf("coin_name" to coinName(), "logs" to me().coinLogs.sortedByDescending { it.createdAt })
            on("POST api/recharge/create") -> {
                val u = me()
                val amount = (body["amount"] as? Number)?.toInt() ?: 0
                val channel = str("channel")
                if (amount <= 0) fail(400, "充值额度无效")
                if (channel !in theme["recharge_channels"] as List<*>) fail(400, "不支持的支付方式")
                val rmb = (amount / (theme["recharge_rmb_per_coin"] as Number).toDouble() * 100).roundToLong() / 100.0
                val o = Order(nextId++, u.id, amount, channel, rmb, "unpaid", now())
                orders += o
                mapOf("order_id" to o.id, "qr_code_url" to "${baseUrl}recharge/pay/${o.id}", "amount_rmb" to rmb, "coin_amount" to amount)
            }
            on("GET api/recharge/status") -> {
                val u = me()
                val o = orders.find { it.id == q("order_id")?.toIntOrNull() && it.userId == u.id } ?: fail(404, "订单不存在")
                mapOf("order_id" to o.id, "status" to o.status, "coin_amount" to o.coins, "amount_rmb" to o.amountRmb)
            }
            else -> fail(404, "未找到")
        }
    }

    /** media/song/{id}.wav, media/video/{id}.wav (?download=1 charges the price), covers, avatars, watermark. */
    private fun media(r: RecordedRequest, path: String, user: User?): MockResponse {
        val seg = path.split('/')
        fun bytes(type: String, b: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))
        return when {
            seg.size == 2 && (seg[0] == "song" || seg[0] == "video") -> {
                val id = seg[1].substringBefore('.').toIntOrNull() ?: fail(404, "未找到")
                val item: Item = if (seg[0] == "video") findVideo(id) else findSong(id)
                if (r.requestUrl!!.queryParameter("download") == "1") {
                    val cost = price(item)
                    if (cost > 0) {
                        val u = user ?: fail(401, "请先登录")
                        if (u.coins < cost) fail(402, "${coinName()}不足")
                        u.coins -= cost
                        u.coinLogs += CoinLog(-cost, "deduct", seg[0], item.title, now())
                    }
                    item.downloadCount++
                }
                // Every song and video gets the same generated tone. For a musician's song, the
                // audio uploaded through POST api/musician/songs is kept on the row but never
                // returned here.
                bytes("audio/wav", wav)
            }
            path == "watermark.wav" -> bytes("audio/wav", wav)
            seg[0] == "avatar" -> users.find { it.id == seg.getOrNull(1)?.toIntOrNull() }?.avatarFile
                ?.let { bytes(it.contentType ?: "image/jpeg", it.bytes) } ?: fail(404, "未找到")
            path.endsWith(".png") -> bytes("image/png", png)
            else -> fail(404, "未找到")
        }
    }

    /** A mono 16-bit 8 kHz WAV holding a 440 Hz sine tone of MEDIA_SECONDS. */
    private val wav: ByteArray by lazy {
        val rate = 8000
        val n = rate * MEDIA_SECONDS
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
        b.array()
    }

    /** A 1x1 PNG for covers and the video watermark. */
    private val png: ByteArray = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    init { reset() }
}
