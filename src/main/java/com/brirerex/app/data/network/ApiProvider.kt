/*
 * Lazily builds one shared client per API interface on first access, each given a lambda over
 * Session.token rather than its value.
 */
package com.brirerex.app.data.network

import com.brirerex.app.data.Session

/**
 * API 单例入口。
 * token 每次请求实时读取，登录 / 退出后立刻生效。
 */
object ApiProvider {
    val apiAuth: HuiyuAuthApi by lazy { HuiyuAuthApi.create { Session.token } }
    val api: HuiyuApi by lazy { HuiyuApi.create { Session.token } }
    val apiV1: HuiyuApiV1 by lazy { HuiyuApiV1.create { Session.token } }
}
