/*
 * Declares the app's HTTP endpoints for Retrofit, which generates an implementation where each
 * suspend method sends one request and returns the raw Response. Non-2xx statuses therefore come
 * back as values, not exceptions, while network failures are thrown. Paths have no leading slash
 * and are resolved against the client's base URL. Nullable query parameters that are null are left
 * out of the URL. No method takes a token parameter, so any Authorization header must come from
 * the client's interceptors.
 */
package com.aldenor.app.api

import com.aldenor.app.models.AnnouncementsResponse
import com.aldenor.app.models.AvatarUploadResponse
import com.aldenor.app.models.ChangeEmailRequest
import com.aldenor.app.models.ChangePasswordRequest
import com.aldenor.app.models.ChangePasswordResponse
import com.aldenor.app.models.CoinLogsResponse
import com.aldenor.app.models.DownloadCheckResponse
import com.aldenor.app.models.FavoriteResponse
import com.aldenor.app.models.HomeResponse
import com.aldenor.app.models.LibraryResponse
import com.aldenor.app.models.LoginRequest
import com.aldenor.app.models.LoginResponse
import com.aldenor.app.models.LyricsResponse
import com.aldenor.app.models.MePatchResponse
import com.aldenor.app.models.MeResponse
import com.aldenor.app.models.MusicianActionReasonBody
import com.aldenor.app.models.MusicianCategoriesResponse
import com.aldenor.app.models.MusicianEarningsResponse
import com.aldenor.app.models.MusicianHomeSectionOptionsResponse
import com.aldenor.app.models.MusicianSimpleResult
import com.aldenor.app.models.MusicianSongsListResponse
import com.aldenor.app.models.MusicianStatusResponse
import com.aldenor.app.models.MusicianUploadSongResponse
import com.aldenor.app.models.PatchNicknameRequest
import com.aldenor.app.models.PlayUrlResponse
import com.aldenor.app.models.RechargeCreateRequest
import com.aldenor.app.models.RechargeCreateResponse
import com.aldenor.app.models.RechargeStatusResponse
import com.aldenor.app.models.RegisterRequest
import com.aldenor.app.models.RobotChatResponse
import com.aldenor.app.models.RobotMarkReadResponse
import com.aldenor.app.models.RobotNotificationsResponse
import com.aldenor.app.models.RobotReadAllResponse
import com.aldenor.app.models.RobotSendRequest
import com.aldenor.app.models.RobotSendResponse
import com.aldenor.app.models.SearchResponse
import com.aldenor.app.models.SendCodeRequest
import com.aldenor.app.models.SendCodeResponse
import com.aldenor.app.models.Song
import com.aldenor.app.models.SongsResponse
import com.aldenor.app.models.Theme
import com.aldenor.app.models.Video
import com.aldenor.app.models.VideoCategoriesResponse
import com.aldenor.app.models.VideosResponse
import com.aldenor.app.models.WatermarkConfigResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Annotations set each method's verb, path and static headers, so only the parameters change from
 * call to call; Kotlin default values here apply only to Kotlin callers.
 */
interface ApiService {

    /**
     * client is dropped from the query when null, so home() requests plain api/home and home("x")
     * requests api/home?client=x.
     */
    @GET("api/home")
    suspend fun home(@Query("client") client: String? = null): Response<HomeResponse>

    /**
     * Either filter can be sent alone; library(categoryId = 3) becomes api/library?category_id=3
     * with no client parameter.
     */
    @GET("api/library")
    suspend fun library(
        @Query("category_id") categoryId: Int? = null,
        @Query("client") client: String? = null
    ): Response<LibraryResponse>

    @GET("api/theme")
    suspend fun theme(@Query("client") client: String? = null): Response<Theme>

    @GET("api/watermark_config")
    suspend fun watermarkConfig(): Response<WatermarkConfigResponse>

    /**
     * The X-Requested-With header is a constant added to every call of this method; it is not
     * computed per request.
     */
    @GET("api/announcements")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun announcements(): Response<AnnouncementsResponse>

    /**
     * song and video have the same shape but decode into different models, so the JSON at each
     * path must match Song or Video respectively.
     */
    @GET("api/song/{id}")
    suspend fun song(@Path("id") id: Int): Response<Song>

    @GET("api/video/{id}")
    suspend fun video(@Path("id") id: Int): Response<Video>

    /**
     * All three ids are optional and independent: playUrl(songId = 5) sends
     * api/play_url?song_id=5, and passing none sends no query at all; nothing here enforces which
     * combination is valid.
     */
    @GET("api/play_url")
    suspend fun playUrl(
        @Query("song_id") songId: Int? = null,
        @Query("video_id") videoId: Int? = null,
        @Query("shared_id") sharedId: String? = null
    ): Response<PlayUrlResponse>

    /**
     * Response<*> names no body model, so body() is typed only as Any? and the status code is the
     * usable result.
     */
    @POST("api/song/{id}/play")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun recordPlay(@Path("id") id: Int): Response<*>

    @GET("api/song/{id}/lyrics")
    suspend fun lyrics(@Path("id") id: Int): Response<LyricsResponse>

    /**
     * type defaults to "song" and comes before the required id, so Kotlin callers pass id by name:
     * downloadCheck(id = 7) requests api/download/check?type=song&id=7.
     */
    @GET("api/download/check")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun downloadCheck(
        @Query("type") type: String = "song",
        @Query("id") id: Int
    ): Response<DownloadCheckResponse>

    /**
     * q is required and is URL-encoded into the query; scope is sent as "all" unless the caller
     * overrides it.
     */
    @GET("api/search")
    suspend fun search(@Query("q") q: String, @Query("scope") scope: String = "all"): Response<SearchResponse>

    @GET("api/videos")
    suspend fun videos(@Query("category_id") categoryId: Int? = null): Response<VideosResponse>

    @GET("api/video_categories")
    suspend fun videoCategories(): Response<VideoCategoriesResponse>

    @GET("api/favorites")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun favorites(): Response<SongsResponse>

    /**
     * limit defaults to 50; any other value is sent unchanged, with no bounds checked on this
     * side.
     */
    @GET("api/history")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun history(@Query("limit") limit: Int = 50): Response<SongsResponse>

    /**
     * Adding and removing a favorite use the same path and differ only by POST versus DELETE.
     */
    @POST("api/favorite/{id}")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun addFavorite(@Path("id") id: Int): Response<FavoriteResponse>

    @DELETE("api/favorite/{id}")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun removeFavorite(@Path("id") id: Int): Response<FavoriteResponse>

    @GET("auth/api/me")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun me(): Response<MeResponse>

    /**
     * These JSON calls set Content-Type as a static header alongside the converted body; this
     * method and sendChangeEmailCode share SendCodeRequest and differ only by path.
     */
    @POST("auth/api/send-code")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun sendRegisterCode(@Body body: SendCodeRequest): Response<SendCodeResponse>

    @POST("auth/api/send-change-email-code")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun sendChangeEmailCode(@Body body: SendCodeRequest): Response<SendCodeResponse>

    @POST("auth/api/change-password")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<ChangePasswordResponse>

    @POST("auth/api/change-email")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun changeEmail(@Body body: ChangeEmailRequest): Response<MePatchResponse>

    /**
     * login and register both decode into LoginResponse.
     */
    @POST("auth/api/login")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    @POST("auth/api/register")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun register(@Body body: RegisterRequest): Response<LoginResponse>

    @Multipart
    @POST("auth/profile/avatar")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): Response<AvatarUploadResponse>

    /**
     * This call only notifies the server and does not touch AuthTokenStore; clearing the local
     * token is a separate step.
     */
    @POST("auth/api/logout")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun logout(): Response<*>

    @GET("api/robot/chat")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun robotChat(): Response<RobotChatResponse>

    @POST("api/robot/send")
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    suspend fun robotSend(@Body body: RobotSendRequest): Response<RobotSendResponse>

    @GET("api/robot/notifications")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun robotNotifications(): Response<RobotNotificationsResponse>

    /**
     * Marks one notification by id, with no body; read_all below marks every notification in one
     * call.
     */
    @POST("api/robot/notifications/{id}/read")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun robotNotificationRead(@Path("id") id: Int): Response<RobotMarkReadResponse>

    @POST("api/robot/notifications/read_all")
    @Headers("X-Requested-With: XMLHttpRequest")
    suspend fun robotNotificationsReadAll(): Response<RobotReadAllResponse>

    /**
     * Uses the same path as me() but with PATCH; the order of annotations has no effect.
     */
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    @PATCH("auth/api/me")
    suspend fun patchMe(@Body body: PatchNicknameRequest): Response<MePatchResponse>

    /**
     * The text fields go as parts named stage_name and intro, and the two file parts carry their
     * own names; all four are non-null, so an application cannot be sent without both files.
     */
    @Headers("X-Requested-With: XMLHttpRequest")
    @POST("api/musician/apply")
    @Multipart
    suspend fun musicianApply(
        @Part("stage_name") stageName: RequestBody,
        @Part("intro") intro: RequestBody,
        @Part certSong: MultipartBody.Part,
        @Part certScreenshot: MultipartBody.Part
    ): Response<MusicianSimpleResult>

    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("api/musician/status")
    suspend fun musicianStatus(): Response<MusicianStatusResponse>

    /**
     * Nine non-null parts, so every field is always sent. Numbers such as category_id and duration
     * travel as text bodies the caller builds, so a RequestBody holding "4" sends category_id=4.
     * audio and cover carry their own field names.
     */
    @Headers("X-Requested-With: XMLHttpRequest")
    @POST("api/musician/songs")
    @Multipart
    suspend fun musicianUploadSong(
        @Part("title") title: RequestBody,
        @Part("artist") artist: RequestBody,
        @Part("album") album: RequestBody,
        @Part audio: MultipartBody.Part,
        @Part cover: MultipartBody.Part,
        @Part("category_id") categoryId: RequestBody,
        @Part("home_section") homeSection: RequestBody,
        @Part("lyrics") lyrics: RequestBody,
        @Part("duration") duration: RequestBody
    ): Response<MusicianUploadSongResponse>

    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("api/musician/songs")
    suspend fun musicianSongs(): Response<MusicianSongsListResponse>

    /**
     * This call and home_section_options send no X-Requested-With header, unlike the other
     * musician calls.
     */
    @GET("api/musician/categories")
    suspend fun musicianCategories(): Response<MusicianCategoriesResponse>

    @GET("api/musician/home_section_options")
    suspend fun musicianHomeSectionOptions(): Response<MusicianHomeSectionOptionsResponse>

    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("api/musician/earnings")
    suspend fun musicianEarnings(): Response<MusicianEarningsResponse>

    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("api/me/coin_logs")
    suspend fun coinLogs(): Response<CoinLogsResponse>

    /**
     * Takedown and delete share MusicianActionReasonBody and MusicianSimpleResult and differ only
     * by path suffix; songId 12 gives api/musician/songs/12/request_takedown.
     */
    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    @POST("api/musician/songs/{song_id}/request_takedown")
    suspend fun musicianRequestTakedown(
        @Path("song_id") songId: Int,
        @Body body: MusicianActionReasonBody
    ): Response<MusicianSimpleResult>

    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    @POST("api/musician/songs/{song_id}/request_delete")
    suspend fun musicianRequestDelete(
        @Path("song_id") songId: Int,
        @Body body: MusicianActionReasonBody
    ): Response<MusicianSimpleResult>

    /**
     * order_id is a required query parameter: rechargeStatus(9) requests
     * api/recharge/status?order_id=9.
     */
    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("api/recharge/status")
    suspend fun rechargeStatus(@Query("order_id") orderId: Int): Response<RechargeStatusResponse>

    @Headers("Content-Type: application/json", "X-Requested-With: XMLHttpRequest")
    @POST("api/recharge/create")
    suspend fun rechargeCreate(@Body body: RechargeCreateRequest): Response<RechargeCreateResponse>
}
