/*
 * Calls V1Call.runWithFallback and V1Call.run with requests that throw or succeed, and checks how
 * many attempts are made and which V1Resp comes back for each kind of failure.
 */
package com.brirerex.app.data.network

import com.brirerex.app.data.model.V1Resp
import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.test.runTest
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class V1CallTest {
    @Test
    fun networkErrorsRetryTwiceThenFallBack() = runTest {
        var calls = 0
        val r = V1Call.runWithFallback({ calls++; throw IOException("down") }, { V1Resp(0, "", "fallback") })
        // 3 calls means the first attempt plus two retries, then the fallback's value.
        assertEquals(3, calls)
        assertEquals("fallback", r.data)
    }

    @Test
    fun timeoutRecoversOnRetryWithoutFallback() = runTest {
        var calls = 0
        // The first call times out and the second succeeds, so the fallback, which would throw, is
        // never reached.
        val r = V1Call.runWithFallback<String>({ if (calls++ == 0) throw SocketTimeoutException() else V1Resp(0, "", "ok") }, { error("no fallback") })
        assertEquals("ok", r.data)
    }

    @Test
    fun httpErrorReturnsServerMsgAtOnce() = runTest {
        var calls = 0
        val body = """{"code":403,"msg":"denied"}""".toResponseBody()
        val r = V1Call.runWithFallback<String>({ calls++; throw HttpException(Response.error<Any>(403, body)) }, { error("no fallback") })
        // An HTTP error is not retried: one call, with code and msg taken from the JSON body.
        assertEquals(1, calls)
        assertEquals(403, r.code)
        assertEquals("denied", r.msg)
        val plain = V1Call.run<String> { throw HttpException(Response.error<Any>(500, "x".toResponseBody())) }
        // The body "x" has no JSON msg, so the message is built from the status code 500.
        assertEquals("请求失败（500）", plain.msg)
    }
}
