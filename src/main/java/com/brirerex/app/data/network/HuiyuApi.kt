/*
 * Declares the app's Retrofit client for one server endpoint. Every call goes to admin-ajax.php
 * with an "action" value that picks the server handler, sent as a query parameter for GET and as a
 * form or multipart field for POST. The create factory builds the client from two OkHttp
 * interceptors. The first writes the current session token into each URL. The second watches
 * responses for a 401 or a need_pay flag and reports them through AppBus. Responses are parsed by
 * Gson using the shared API_GSON settings.
 */
package com.brirerex.app.data.network

import com.brirerex.app.data.AppBus
import com.brirerex.app.data.model.AlbumResp
import com.brirerex.app.data.model.BlockResp
import com.brirerex.app.data.model.CommentResp
import com.brirerex.app.data.model.ConversationResp
import com.brirerex.app.data.model.DeviceReportResp
import com.brirerex.app.data.model.DiscoverResp
import com.brirerex.app.data.model.FavToggleResp
import com.brirerex.app.data.model.FavoritesResp
import com.brirerex.app.data.model.FeedResp
import com.brirerex.app.data.model.FollowResp
import com.brirerex.app.data.model.FollowToggleResp
import com.brirerex.app.data.model.FunnelResp
import com.brirerex.app.data.model.InviteResp
import com.brirerex.app.data.model.LikeResp
import com.brirerex.app.data.model.LoginResp
import com.brirerex.app.data.model.MeResp
import com.brirerex.app.data.model.MessageChatResp
import com.brirerex.app.data.model.MessageCommentResp
import com.brirerex.app.data.model.MessageLikeResp
import com.brirerex.app.data.model.MessageNoticeResp
import com.brirerex.app.data.model.OrdersResp
import com.brirerex.app.data.model.PayConfirmResp
import com.brirerex.app.data.model.PayCreateResp
import com.brirerex.app.data.model.PaywallResp
import com.brirerex.app.data.model.PerksResp
import com.brirerex.app.data.model.PlansResp
import com.brirerex.app.data.model.PmSendResp
import com.brirerex.app.data.model.PostResp
import com.brirerex.app.data.model.PublishResp
import com.brirerex.app.data.model.RankResp
import com.brirerex.app.data.model.RegisterResp
import com.brirerex.app.data.model.RoomListResp
import com.brirerex.app.data.model.RoomPollResp
import com.brirerex.app.data.model.RoomSendResp
import com.brirerex.app.data.model.SearchResp
import com.brirerex.app.data.model.SimpleResp
import com.brirerex.app.data.model.SmsResp
import com.brirerex.app.data.model.UploadResp
import com.brirerex.app.data.model.UserResp
import com.brirerex.app.data.model.VersionResp
import com.brirerex.app.util.API_GSON
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Each method has a default for its "action" argument, so callers leave it out. Several methods
 * also take a "token" query argument that defaults to "". The interceptor in create overwrites
 * that value whenever the token provider returns a non-empty token.
 */
interface HuiyuApi {
    /**
     * The scene defaults to "login", so callers must pass another scene explicitly for other
     * flows.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun sendSms(@Field("action") action: String = "huiyu_app_sms", @Field("phone") phone: String, @Field("scene") scene: String = "login"): SmsResp

    @GET("admin-ajax.php")
    suspend fun appVersion(@Query("action") action: String = "huiyu_app_version"): VersionResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun reportDevice(
        @Field("action") action: String = "huiyu_report_device",
        @Field("brand") brand: String, @Field("model") model: String,
        @Field("os") os: String, @Field("app_ver") appVer: String,
        @Field("channel") channel: String = "apk"
    ): DeviceReportResp

    /**
     * The phone and code go with the form. Profile fields left out are sent with their defaults,
     * such as age_group "over18" and an empty nickname.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun register(
        @Field("action") action: String = "huiyu_app_register",
        @Field("phone") phone: String, @Field("code") code: String,
        @Field("nickname") nickname: String = "",
        @Field("age_group") ageGroup: String = "over18",
        @Field("avatar_style") avatarStyle: String = "boy",
        @Field("signature") signature: String = ""
    ): RegisterResp

    @GET("admin-ajax.php")
    suspend fun paywall(@Query("action") action: String = "huiyu_app_paywall"): PaywallResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun funnel(@Field("action") action: String = "huiyu_app_funnel",
        @Field("event") event: String, @Field("ctx") ctx: String = "app"): FunnelResp

    @GET("admin-ajax.php")
    suspend fun plans(@Query("action") action: String = "huiyu_app_plans"): PlansResp

    @GET("admin-ajax.php")
    suspend fun perks(@Query("action") action: String = "huiyu_app_perks"): PerksResp

    /**
     * With no plan given, the order is created for the "forever" plan.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun payCreate(@Field("action") action: String = "huiyu_app_pay_create",
        @Field("plan") plan: String = "forever"): PayCreateResp

    /**
     * The method defaults to "", so the field is still sent, but empty.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun payConfirm(@Field("action") action: String = "huiyu_app_pay_confirm",
        @Field("order_id") orderId: Int, @Field("method") method: String = ""): PayConfirmResp

    /**
     * Retrofit leaves out a null query value. Calling with no orderId therefore sends no order_id
     * parameter at all.
     */
    @GET("admin-ajax.php")
    suspend fun orders(@Query("action") action: String = "huiyu_app_orders",
        @Query("order_id") orderId: Int? = null): OrdersResp

    @Multipart
    @POST("admin-ajax.php")
    suspend fun upload(@Part("action") action: RequestBody, @Part file: MultipartBody.Part): UploadResp

    /**
     * The null defaults let one method serve both login styles, because Retrofit drops null form
     * fields. A password login sends only user_login and user_pass; a code login sends only phone
     * and code.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun login(
        @Field("action") action: String = "huiyu_app_login",
        @Field("mode") mode: String,
        @Field("user_login") userLogin: String? = null, @Field("user_pass") userPass: String? = null,
        @Field("phone") phone: String? = null, @Field("code") code: String? = null
    ): LoginResp

    /**
     * Page numbering starts at 1. An empty kind is still sent as an empty "kind" parameter.
     */
    @GET("admin-ajax.php")
    suspend fun feed(
        @Query("action") action: String = "huiyu_app_feed",
        @Query("tab") tab: String = "rec",
        @Query("page") page: Int = 1,
        @Query("token") token: String = "",
        @Query("kind") kind: String = ""
    ): FeedResp

    @GET("admin-ajax.php")
    suspend fun post(
        @Query("action") action: String = "huiyu_app_post",
        @Query("post_id") postId: Int,
        @Query("token") token: String = ""
    ): PostResp

    @GET("admin-ajax.php")
    suspend fun user(
        @Query("action") action: String = "huiyu_app_user",
        @Query("uid") uid: Int,
        @Query("token") token: String = ""
    ): UserResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun likeToggle(
        @Field("action") action: String = "huiyu_like_toggle",
        @Field("post_id") postId: Int
    ): LikeResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun favToggle(@Field("action") action: String = "huiyu_app_fav_toggle", @Field("post_id") postId: Int): FavToggleResp

    @GET("admin-ajax.php")
    suspend fun favorites(@Query("action") action: String = "huiyu_app_favorites",
        @Query("token") token: String = ""): FavoritesResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun deletePost(@Field("action") action: String = "huiyu_app_delete_post",
        @Field("post_id") postId: Int): SimpleResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun followToggle(@Field("action") action: String = "huiyu_app_follow_toggle", @Field("user_id") userId: Int): FollowToggleResp

    /**
     * A uid of 0 is sent as it is. Whatever 0 means is decided by the server.
     */
    @GET("admin-ajax.php")
    suspend fun followList(@Query("action") action: String = "huiyu_app_follow",
        @Query("type") type: String = "following", @Query("uid") uid: Int = 0,
        @Query("token") token: String = ""): FollowResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun blockToggle(@Field("action") action: String = "huiyu_app_block_toggle", @Field("target_id") targetId: Int): BlockResp

    /**
     * A null uid leaves the parameter out, while scope is always sent and defaults to "own".
     */
    @GET("admin-ajax.php")
    suspend fun album(@Query("action") action: String = "huiyu_app_album",
        @Query("uid") uid: Int? = null,
        @Query("scope") scope: String = "own",
        @Query("token") token: String = ""): AlbumResp

    @GET("admin-ajax.php")
    suspend fun discover(@Query("action") action: String = "huiyu_app_discover",
        @Query("token") token: String = ""): DiscoverResp

    /**
     * Defaults ask for 50 entries ordered by "activity" over range "all".
     */
    @GET("admin-ajax.php")
    suspend fun rank(@Query("action") action: String = "huiyu_app_rank",
        @Query("orderby") orderby: String = "activity", @Query("range") range: String = "all",
        @Query("limit") limit: Int = 50): RankResp

    @GET("admin-ajax.php")
    suspend fun search(@Query("action") action: String = "huiyu_app_search", @Query("q") q: String,
        @Query("token") token: String = ""): SearchResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun pmSend(@Field("action") action: String = "huiyu_app_pm_send",
        @Field("peer_id") peerId: Int, @Field("content") content: String): PmSendResp

    /**
     * The four message methods share the action "huiyu_app_message" and differ only in the "type"
     * they send. Each decodes into its own response class.
     */
    @GET("admin-ajax.php")
    suspend fun messageChat(@Query("action") action: String = "huiyu_app_message",
        @Query("type") type: String = "chat", @Query("token") token: String = ""): MessageChatResp

    @GET("admin-ajax.php")
    suspend fun messageLike(@Query("action") action: String = "huiyu_app_message",
        @Query("type") type: String = "like", @Query("token") token: String = ""): MessageLikeResp

    @GET("admin-ajax.php")
    suspend fun messageComment(@Query("action") action: String = "huiyu_app_message",
        @Query("type") type: String = "comment", @Query("token") token: String = ""): MessageCommentResp

    @GET("admin-ajax.php")
    suspend fun messageNotice(@Query("action") action: String = "huiyu_app_message",
        @Query("type") type: String = "notice", @Query("token") token: String = ""): MessageNoticeResp

    /**
     * This reuses the message action with type "chat" and adds peer_id, which narrows the result
     * to one conversation.
     */
    @GET("admin-ajax.php")
    suspend fun conversation(@Query("action") action: String = "huiyu_app_message",
        @Query("type") type: String = "chat", @Query("peer_id") peerId: Int,
        @Query("token") token: String = ""): ConversationResp

    /**
     * Here token has no default, so callers must pass one. The interceptor still replaces it when
     * the provider holds a non-empty token.
     */
    @GET("admin-ajax.php")
    suspend fun me(@Query("action") action: String = "huiyu_app_me", @Query("token") token: String): MeResp

    @GET("admin-ajax.php")
    suspend fun roomList(@Query("action") action: String = "huiyu_room_list"): RoomListResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun roomSend(@Field("action") action: String = "huiyu_room_send", @Field("content") content: String): RoomSendResp

    /**
     * Passing the id of the last message received asks for later messages. The default of 0 sends
     * since_id=0.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun roomPoll(@Field("action") action: String = "huiyu_room_poll", @Field("since_id") sinceId: Int = 0): RoomPollResp

    /**
     * A parent of 0 is sent when the comment is not a reply.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun comment(
        @Field("action") action: String = "huiyu_comment",
        @Field("post_id") postId: Int,
        @Field("comment") comment: String,
        @Field("parent") parent: Int = 0
    ): CommentResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun publishMood(
        @Field("action") action: String = "huiyu_publish_mood",
        @Field("content") content: String,
        @Field("visibility") visibility: String = "public"
    ): PublishResp

    /**
     * This uses the same action as publishMood with extra fields. Images are passed as a single
     * string, so the caller must encode any list itself. Kind defaults to "short" and duration to
     * 0.
     */
    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun publishMoodWithImages(
        @Field("action") action: String = "huiyu_publish_mood",
        @Field("content") content: String,
        @Field("visibility") visibility: String = "public",
        @Field("images") images: String = "",
        @Field("kind") kind: String = "short",
        @Field("title") title: String = "",
        @Field("category") category: String = "",
        @Field("voice_url") voiceUrl: String = "",
        @Field("duration") duration: Int = 0
    ): PublishResp

    @FormUrlEncoded
    @POST("admin-ajax.php")
    suspend fun report(
        @Field("action") action: String = "huiyu_app_report",
        @Field("target_id") targetId: Int,
        @Field("reason") reason: String = ""
    ): SimpleResp

    @GET("admin-ajax.php")
    suspend fun invite(@Query("action") action: String = "huiyu_app_invite",
        @Query("token") token: String = ""): InviteResp

    companion object {
        /**
         * Retrofit requires the base URL to end with "/". The relative "admin-ajax.php" then
         * resolves to .../wp-admin/admin-ajax.php.
         */
        // -Dhuiyu.server=http://127.0.0.1:PORT points the client at a server on this machine.
        private val BASE = System.getProperty("huiyu.server")?.let { "$it/wp-admin/" } ?: "https://www.api-host.example/wp-admin/"
        /**
         * The part carries a "text/plain" media type.
         */
        fun textPart(v: String) = v.toRequestBody("text/plain".toMediaTypeOrNull())
        /**
         * The part's filename comes from File.name, not from the name argument. If mime cannot be
         * parsed, toMediaTypeOrNull yields null and the body has no content type.
         */
        fun filePart(name: String, file: File, mime: String): MultipartBody.Part {
            val body = file.asRequestBody(mime.toMediaTypeOrNull())
            return MultipartBody.Part.createFormData(name, file.name, body)
        }

        /**
         * The provider is called on every request, in both interceptors, so a token change applies
         * from the next call on without rebuilding the client. Application interceptors run in the
         * order they are added, so the need-pay check sees the URL after the token has been set.
         */
        fun create(tokenProvider: () -> String): HuiyuApi {
            val client = OkHttpClient.Builder()
                // Inject the session token as a query param on every call.
                .addInterceptor { chain ->
                    val t = tokenProvider()
                    val req = chain.request()
                    // setQueryParameter removes any existing "token" values before adding the new
                    // one. The empty token= from the method defaults is therefore replaced, not
                    // duplicated. With an empty provider value, the URL is left untouched.
                    val url = if (t.isNotEmpty()) {
                        // The token goes in the URL query even for form POSTs, not in the request
                        // body.
                        req.url.newBuilder().setQueryParameter("token", t).build()
                    } else req.url
                    chain.proceed(req.newBuilder().url(url).build())
                }
                // Detect need_pay / 401 and notify the app-wide bus.
                .addInterceptor { chain ->
                    val hasToken = tokenProvider().isNotEmpty()
                    val resp = chain.proceed(chain.request())
                    if (hasToken && resp.code == 401) AppBus.notifyLogout()
                    // Only responses whose content type contains "json" are inspected. The body is
                    // non-null whenever this string is non-empty, which is what the !! on the next
                    // lines relies on.
                    val ct = resp.body?.contentType()?.toString() ?: ""
                    if (ct.contains("json")) {
                        try {
                            val src = resp.body!!.source()
                            // Asking for Long.MAX_VALUE bytes makes OkHttp buffer the whole body
                            // in memory, or stop at its end.
                            src.request(Long.MAX_VALUE)
                            // Reading a clone of the buffer leaves the original bytes in place.
                            // The Gson converter can then still read the full body after this
                            // check.
                            val peek = src.buffer.clone().readUtf8()
                            // This is a plain substring match. Only the exact spellings
                            // "need_pay":1 and "need_pay": true, with that one space, set the
                            // flag.
                            if (peek.contains("\"need_pay\":1") || peek.contains("\"need_pay\": true")) {
                                AppBus.notifyNeedPay()
                            }
                        } catch (e: Exception) { }
                    }
                    // The same response object is returned, with its buffered body intact.
                    resp
                }
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).build()
            return Retrofit.Builder().baseUrl(BASE).client(client)
                .addConverterFactory(GsonConverterFactory.create(API_GSON))
                .build().create(HuiyuApi::class.java)
        }
    }
}
