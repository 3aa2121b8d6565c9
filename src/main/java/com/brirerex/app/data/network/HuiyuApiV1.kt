/*
 * Declares the v1 app endpoints as Retrofit suspend functions and builds the client that serves
 * them. Each call returns a V1Resp envelope parsed by API_GSON, with relative paths resolved
 * against BASE. create adds two interceptors that run in order. The first sets Accept and, when
 * the provider yields a non-empty token, a Bearer Authorization header. The second passes the
 * request on and raises a global logout through AppBus when a request sent with a token comes back
 * 401. The token lambda runs on every request, so a client built once keeps following the current
 * session.
 */
package com.brirerex.app.data.network

import com.brirerex.app.data.AppBus
import com.brirerex.app.data.model.V1Agreement
import com.brirerex.app.data.model.V1AlbumAddData
import com.brirerex.app.data.model.V1AlbumRemoveData
import com.brirerex.app.data.model.V1AttributesData
import com.brirerex.app.data.model.V1AvatarData
import com.brirerex.app.data.model.V1CompanionHistory
import com.brirerex.app.data.model.V1CompanionReply
import com.brirerex.app.data.model.V1Config
import com.brirerex.app.data.model.V1DiscoverData
import com.brirerex.app.data.model.V1FeedData
import com.brirerex.app.data.model.V1FeedbackList
import com.brirerex.app.data.model.V1FeedbackSubmit
import com.brirerex.app.data.model.V1Icebreaker
import com.brirerex.app.data.model.V1MatchReact
import com.brirerex.app.data.model.V1MyLikes
import com.brirerex.app.data.model.V1Ok
import com.brirerex.app.data.model.V1OnboardingDone
import com.brirerex.app.data.model.V1OnboardingState
import com.brirerex.app.data.model.V1OnboardingStep
import com.brirerex.app.data.model.V1PairList
import com.brirerex.app.data.model.V1ProfileData
import com.brirerex.app.data.model.V1QuizPaper
import com.brirerex.app.data.model.V1QuizResult
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1RoomCreateData
import com.brirerex.app.data.model.V1RoomDetail
import com.brirerex.app.data.model.V1RoomIntroData
import com.brirerex.app.data.model.V1RoomMessagesData
import com.brirerex.app.data.model.V1RoomsData
import com.brirerex.app.data.model.V1TopicList
import com.brirerex.app.data.model.V1UploadData
import com.brirerex.app.data.model.V1VerifyData
import com.brirerex.app.data.model.V1VerifySubmitData
import com.brirerex.app.data.model.V1VisitsData
import com.brirerex.app.data.model.V1VoiceData
import com.brirerex.app.data.model.V1ZhishiCategories
import com.brirerex.app.util.API_GSON

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** App 接口 v1。 */
interface HuiyuApiV1 {

    /* ── 公用 ── */
    @GET("config") suspend fun config(): V1Resp<V1Config>
    @GET("me") suspend fun me(): V1Resp<V1ProfileData>
    @GET("agreement") suspend fun agreement(): V1Resp<V1Agreement>
    /**
     * The "role_tags[]" field name with a List makes Retrofit repeat the field once per tag, and
     * "Connection: close" keeps OkHttp from reusing this connection after the response.
     */
    @FormUrlEncoded
    @Headers("Connection: close")
    @POST("onboarding/role-tags")
    suspend fun onboardingRoleTags(@Field("role_tags[]") roleTags: List<String>): V1Resp<V1OnboardingStep>
    /**
     * The GET variant takes the tags already joined into one string, so the caller chooses the
     * separator.
     */
    @GET("onboarding/role-tags")
    suspend fun onboardingRoleTagsGet(@Query("role_tags") roleTags: String): V1Resp<V1OnboardingStep>
    @GET("onboarding/state") suspend fun onboardingState(): V1Resp<V1OnboardingState>
    /**
     * A caller that omits genderOther still sends gender_other as an empty value rather than
     * leaving the field out.
     */
    @FormUrlEncoded @POST("onboarding/gender-birth")
    suspend fun onboardingGenderBirth(
        @Field("gender") gender: String,
        @Field("gender_other") genderOther: String = "",
        @Field("age") age: Int
    ): V1Resp<V1OnboardingStep>
    @GET("onboarding/gender-birth")
    suspend fun onboardingGenderBirthGet(
        @Query("gender") gender: String,
        @Query("gender_other") genderOther: String = "",
        @Query("age") age: Int
    ): V1Resp<V1OnboardingStep>
    @GET("onboarding/complete")
    suspend fun onboardingCompleteGet(): V1Resp<V1OnboardingDone>
    @POST("onboarding/complete") suspend fun onboardingComplete(): V1Resp<V1OnboardingDone>
    @GET("quiz") suspend fun quizPaper(): V1Resp<V1QuizPaper>
    @GET("quiz/result") suspend fun quizResult(): V1Resp<V1QuizResult>
    @GET("quiz/submit")
    suspend fun quizSubmitGet(@Query("answers") answers: String): V1Resp<V1QuizResult>
    /** 提交答卷（JSON body），请求带「Connection: close」。 */
    @Headers("Connection: close")
    @POST("quiz/submit")
    suspend fun quizSubmit(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1QuizResult>

    /* ── 讨论 rooms ── */
    @GET("rooms") suspend fun rooms(@Query("limit") limit: Int = 60): V1Resp<V1RoomsData>
    @FormUrlEncoded @POST("rooms")
    suspend fun roomCreate(
        @Field("name") name: String,
        @Field("intro") intro: String = "",
        @Field("circle_key") circleKey: String = ""
    ): V1Resp<V1RoomCreateData>
    /**
     * For a room id of 5, this requests "rooms/5" under BASE; the same substitution applies to
     * every {id} path below.
     */
    @GET("rooms/{id}") suspend fun roomDetail(@Path("id") id: Int): V1Resp<V1RoomDetail>
    @POST("rooms/{id}/join") suspend fun roomJoin(@Path("id") id: Int): V1Resp<Any>
    /**
     * When called without arguments, this sends since_id=0 and limit=80 explicitly; Retrofit does
     * not drop these defaults.
     */
    @GET("rooms/{id}/messages")
    suspend fun roomMessages(
        @Path("id") id: Int,
        @Query("since_id") sinceId: Int = 0,
        @Query("limit") limit: Int = 80
    ): V1Resp<V1RoomMessagesData>
    /**
     * The response data is typed as Any, so Gson maps whatever arrives to plain maps, lists or
     * primitives.
     */
    @FormUrlEncoded @POST("rooms/{id}/messages")
    suspend fun roomSend(@Path("id") id: Int, @Field("content") content: String): V1Resp<Any>
    @FormUrlEncoded @PUT("rooms/{id}/intro")
    suspend fun roomIntro(@Path("id") id: Int, @Field("intro") intro: String): V1Resp<V1RoomIntroData>

    /* ── 约会 join ── */
    @POST("join/publish")
    suspend fun joinPublish(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<Any>

    /* ── 反馈 feedback ── */
    @POST("feedback")
    suspend fun submitFeedback(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1FeedbackSubmit>
    @GET("feedback/mine") suspend fun myFeedbacks(): V1Resp<V1FeedbackList>

    /* ── 发现 profile discover ── */
    @GET("discover")
    suspend fun discover(
        @Query("filter") filter: String = "recommend",
        @Query("page") page: Int = 1
    ): V1Resp<V1DiscoverData>

    /* ── 个人资料 attributes / 头像 ── */
    @GET("attributes") suspend fun attributes(): V1Resp<V1AttributesData>
    @PUT("attributes")
    suspend fun saveAttributes(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1AttributesData>
    @FormUrlEncoded @POST("profile/avatar")
    suspend fun saveAvatar(@Field("url") url: String): V1Resp<V1AvatarData>
    @GET("profile/{id}") suspend fun profile(@Path("id") id: Int): V1Resp<V1ProfileData>

    /* ── AI 陪伴 companion ── */
    @GET("companion") suspend fun companionHistory(@Query("limit") limit: Int = 80): V1Resp<V1CompanionHistory>
    /**
     * This sends the message text in the query string, while companionSend below carries it in a
     * JSON body.
     */
    @GET("companion/chat")
    suspend fun companionSendGet(@Query("text") text: String): V1Resp<V1CompanionReply>
    @POST("companion")
    suspend fun companionSend(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1CompanionReply>
    @POST("companion/clear") suspend fun companionClear(): V1Resp<V1Ok>

    /* ── 知己 zhishi ── */
    @GET("zhishi/categories") suspend fun zhishiCategories(): V1Resp<V1ZhishiCategories>
    @GET("topics")
    suspend fun topics(
        @Query("q") q: String = "",
        @Query("limit") limit: Int = 12
    ): V1Resp<V1TopicList>

    /* ── 上传 uploads ── */
    @Multipart @POST("upload/image")
    suspend fun uploadImage(@Part file: MultipartBody.Part): V1Resp<V1UploadData>
    @Multipart @POST("upload/voice")
    suspend fun uploadVoice(@Part file: MultipartBody.Part): V1Resp<V1UploadData>

    /* ── 匹配 match ── */
    @GET("match/pairs")
    suspend fun matchPairs(@Query("page") page: Int = 1, @Query("perPage") perPage: Int = 20): V1Resp<V1PairList>
    @GET("match/likes") suspend fun matchMyLikes(): V1Resp<V1MyLikes>
    @POST("match/react")
    suspend fun matchReact(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1MatchReact>
    @POST("match/reveal")
    suspend fun matchReveal(@Body body: Map<String, Int>): V1Resp<V1Ok>
    @POST("match/icebreaker")
    suspend fun matchIcebreaker(@Body body: Map<String, Int>): V1Resp<V1Icebreaker>

    /* ── 不合适 not-recommend ── */
    @POST("match/not-recommend")
    suspend fun notRecommend(@Body body: Map<String, Int>): V1Resp<Any>
    /**
     * Undoes a not-recommend entry by peer id in the path, while notRecommend sends its id in a
     * JSON body.
     */
    @DELETE("match/not-recommend/{peerId}")
    suspend fun undoNotRecommend(@Path("peerId") peerId: Int): V1Resp<Any>

    /* ── 广场 feed ── */
    @GET("feed")
    suspend fun feed(
        @Query("tab") tab: String = "rec",
        @Query("page") page: Int = 1,
        @Query("category") category: String = "",
        @Query("kind") kind: String = ""
    ): V1Resp<V1FeedData>
    @GET("visits") suspend fun visits(@Query("limit") limit: Int = 50): V1Resp<V1VisitsData>
    @GET("voice-signature") suspend fun voiceSignature(): V1Resp<V1VoiceData>
    @PUT("voice-signature")
    suspend fun saveVoiceSignature(@Body body: Map<String, String>): V1Resp<V1VoiceData>
    @POST("agreement/sign")
    suspend fun signAgreement(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1Agreement>
    @GET("verify") suspend fun verify(): V1Resp<V1VerifyData>
    @POST("verify")
    suspend fun submitVerify(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1VerifySubmitData>
    @POST("album/add")
    suspend fun albumAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): V1Resp<V1AlbumAddData>
    /**
     * Unlike albumAdd's JSON body, removal sends the id as a form field.
     */
    @FormUrlEncoded @POST("album/remove")
    suspend fun albumRemove(@Field("id") id: Int): V1Resp<V1AlbumRemoveData>

    companion object {
        val BASE = System.getProperty("huiyu.server")?.let { "$it/api/app/v1/" } ?: "https://www.backend.example/api/app/v1/"

        // Call this once and share the result, as ApiProvider does. The tokenProvider must be
        // cheap and non-blocking, because it is called twice for every request.
        fun create(tokenProvider: () -> String): HuiyuApiV1 {
            val client = OkHttpClient.Builder()
                .addInterceptor(Interceptor { chain ->
                    val t = tokenProvider()
                    // header() replaces any Accept or Authorization already on the request, so a
                    // value set per call is overwritten here.
                    val req = chain.request().newBuilder().header("Accept", "application/json")
                        .let { if (t.isNotEmpty()) it.header("Authorization", "Bearer $t") else it }.build()
                    chain.proceed(req)
                })
                // 401：token 失效 → 通知全局跳回登录（App 级）
                .addInterceptor(Interceptor { chain ->
                    val hadToken = tokenProvider().isNotEmpty()
                    val resp = chain.proceed(chain.request())
                    // The 401 response is still returned, so the calling coroutine also receives
                    // the failed V1Resp or HTTP error alongside the global logout signal.
                    if (hadToken && resp.code == 401) AppBus.notifyLogout()
                    resp
                })
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                // 仅使用 HTTP/1.1
                .protocols(listOf(Protocol.HTTP_1_1))
                .build()
            // Retrofit builds the proxy here; annotation errors on any method surface when that
            // method is first invoked, not at create time.
            return Retrofit.Builder().baseUrl(BASE).client(client)
                .addConverterFactory(GsonConverterFactory.create(API_GSON))
                .build().create(HuiyuApiV1::class.java)
        }
    }
}
