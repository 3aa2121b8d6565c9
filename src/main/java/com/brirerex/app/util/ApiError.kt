/*
 * Turns any Throwable into a Chinese message for users. For an HTTP error it first looks for a
 * server-supplied msg in the error body, then falls back to fixed text chosen by status code. DNS,
 * connect and timeout failures share one message. Any other exception shows its own message unless
 * that is blank or mentions HTTP.
 */
package com.brirerex.app.util

import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/** 从任一异常提取用户可读的中文错误消息 */
fun Throwable.friendlyMessage(fallback: String = "网络异常，请稍后重试"): String {
    when (this) {
        is HttpException -> {
            var body = ""
            // Reading the body can throw. On failure body stays empty, the JSON parse below fails,
            // and the status-code texts are used.
            runCatching { body = response()?.errorBody()?.string().orEmpty() }
            val fromServer = runCatching {
                val j = JsonParser.parseString(body).asJsonObject
                // A top-level msg wins; without one, {"data":{"msg":"x"}} yields x.
                j.get("msg")?.asString ?: j.getAsJsonObject("data")?.get("msg")?.asString.orEmpty()
            }.getOrNull().orEmpty()
            if (fromServer.isNotBlank()) return fromServer
            // For example, 502 gives the server-busy text and 418 gives 请求失败（418）.
            return when (code()) {
                401 -> "登录已失效，请重新登录"
                403 -> "没有权限执行该操作"
                404 -> "接口不存在，请更新到最新版本"
                400 -> "提交的信息不完整或有误，请检查后重试"
                429 -> "操作太频繁，请稍后再试"
                in 500..599 -> "服务器繁忙，请稍后重试"
                else -> "请求失败（${code()}）"
            }
        }
        is UnknownHostException, is ConnectException, is SocketTimeoutException -> return "网络连接失败，请检查网络后重试"
        else -> {
            val m = message.orEmpty()
            return if (m.isBlank() || m.contains("HTTP", ignoreCase = true)) fallback else m
        }
    }
}

/** 手机号校验：中国大陆 11 位 */
fun isValidPhone(v: String): Boolean = v.trim().matches(Regex("^1\\d{10}$"))
