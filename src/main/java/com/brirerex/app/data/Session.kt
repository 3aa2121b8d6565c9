/*
 * Holds the token and profile in memory; a non-empty token means logged in.
 */
package com.brirerex.app.data

import com.brirerex.app.data.model.Profile

/** 会话持有：token / 当前用户信息。 */
object Session {
    var token: String = ""
    var profile: Profile? = null

    val isLoggedIn: Boolean get() = token.isNotEmpty()
}
