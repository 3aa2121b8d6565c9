/*
 * Declares the v1 auth and site-config endpoints and builds the Retrofit client that serves them.
 * The client's first interceptor adds Accept and, when the supplier returns a non-empty token, a
 * Bearer Authorization header. Its second interceptor reports 401 replies on signed-in requests
 * through AppBus. The token supplier is called on every request, so a new token takes effect
 * without rebuilding the client.
 */
package com.brirerex.app.data.network

import com.brirerex.app.data.AppBus
import com.brirerex.app.data.model.V1AuthData
import com.brirerex.app.data.model.V1AuthRegisterData
import com.brirerex.app.data.model.V1Resp
import com.brirerex.app.data.model.V1SiteConfig
import com.brirerex.app.data.model.V1SmsData
import com.brirerex.app.data.model.V1WechatConfig
import com.brirerex.app.util.API_GSON
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * v1 接口：认证 + 站点配置。
 * 有 token 时自动带上 Authorization。
 */
interface HuiyuAuthApi {

    @GET("auth/wechat/config")
    suspend fun wechatConfig(): V1Resp<V1WechatConfig>

    @GET("auth/site/config")
    suspend fun siteConfig(): V1Resp<V1SiteConfig>

    @FormUrlEncoded
    @POST("auth/sms")
    suspend fun sendSms(
        @Field("phone") phone: String,
        @Field("scene") scene: String = "login",
    ): V1Resp<V1SmsData>

    @FormUrlEncoded
    @POST("auth/login/sms")
    suspend fun loginSms(
        @Field("phone") phone: String,
        @Field("code") code: String,
    ): V1Resp<V1AuthData>

    @FormUrlEncoded
    @POST("auth/login")
    suspend fun loginPw(
        @Field("user_login") userLogin: String,
        @Field("user_pass") userPass: String,
    ): V1Resp<V1AuthData>

    @FormUrlEncoded
    @POST("auth/wechat/login")
    suspend fun wechatLogin(
        @Field("code") code: String,
    ): V1Resp<V1AuthData>

    /**
     * Only phone, code and nickname must be passed. Omitted fields are still sent with their
     * defaults, so signature goes out as an empty field rather than being left out.
     */
    @FormUrlEncoded
    @POST("auth/register")
    suspend fun register(
        @Field("phone") phone: String,
        @Field("code") code: String,
        @Field("nickname") nickname: String,
        @Field("signature") signature: String = "",
        @Field("age_group") ageGroup: String = "over18",
        @Field("avatar_style") avatarStyle: String = "boy",
    ): V1Resp<V1AuthRegisterData>

    companion object {
        val BASE = System.getProperty("huiyu.server")?.let { "$it/api/" } ?: "https://www.service.example/api/"

        /** @param tokenProvider 每次请求读取最新 token（空则不带） */
        fun create(tokenProvider: () -> String): HuiyuAuthApi {
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val t = tokenProvider()
                    // header() replaces any existing value, so an Accept or Authorization set by
                    // the caller is overwritten. An empty token leaves Authorization off.
                    val req = chain.request().newBuilder()
                        .header("Accept", "application/json")
                        .let { if (t.isNotEmpty()) it.header("Authorization", "Bearer $t") else it }
                        .build()
                    chain.proceed(req)
                }
                // 已登录请求返回 401 → 全局广播登出
                .addInterceptor { chain ->
                    val authed = tokenProvider().isNotEmpty()
                    val res = chain.proceed(chain.request())
                    // The 401 response is still returned, so after the broadcast the suspend call
                    // still fails with an HttpException.
                    if (authed && res.code == 401) AppBus.notifyLogout()
                    res
                }
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .protocols(listOf(Protocol.HTTP_1_1))
                .build()
            return Retrofit.Builder()
                .baseUrl(BASE)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(API_GSON))
                .build()
                .create(HuiyuAuthApi::class.java)
        }
    }
}
