/*
 * Turns v1 API failures into V1Resp values instead of exceptions. Client-side failures get
 * negative codes (-1 network, -2 timeout), and only those are retried before an optional fallback
 * call.
 */
package com.brirerex.app.data.network

import com.google.gson.JsonParser
import com.brirerex.app.data.model.V1Resp
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * v1 API 调用容错：
 * - 统一捕获异常，返回错误 V1Resp，不向上抛（协程取消除外）
 * - 网络异常/超时自动重试最多 2 次；仍失败 → 走 fallback 兜底
 * - HTTP 错误透出服务端 msg
 */
object V1Call {

    /** 包一层，捕获异常（HTTP 错误同样是异常） */
    suspend fun <T> run(block: suspend () -> V1Resp<T>): V1Resp<T> = try {
        block()
    } catch (e: HttpException) {
        // A missing, non-JSON or msg-less error body yields an empty message, so a 502 HTML page
        // becomes "请求失败（502）".
        val msg = runCatching {
            val raw = e.response()?.errorBody()?.string().orEmpty()
            runCatching {
                JsonParser.parseString(raw).asJsonObject.get("msg")?.asString.orEmpty()
            }.getOrDefault("")
        }.getOrDefault("")
        V1Resp(e.code(), msg.ifBlank { "请求失败（${e.code()}）" })
    } catch (e: SocketTimeoutException) {
        V1Resp(-2, "网络超时，请重试")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        V1Resp(-1, "网络异常（${e.javaClass.simpleName}），请重试")
    }

    private fun retriable(code: Int) = code == -1 || code == -2

    /**
     * 带重试与兜底的调用。
     * @param block 主接口调用
     * @param fallback 主接口重试后仍失败时的备用调用（可空 → 不兜底）
     */
    suspend fun <T> runWithFallback(
        block: suspend () -> V1Resp<T>,
        fallback: (suspend () -> V1Resp<T>)? = null,
    ): V1Resp<T> {
        var resp = run(block)
        var retry = 0
        // Allows at most two retries, so block runs up to three times, with pauses of 400 ms and
        // then 900 ms.
        while (retriable(resp.code) && retry < 2) {
            delay(if (retry == 0) 400L else 900L)
            resp = run(block)
            retry++
        }
        if (retriable(resp.code) && fallback != null) {
            // The fallback runs once, and its result is returned even if it fails too.
            return run(fallback)
        }
        return resp
    }
}
