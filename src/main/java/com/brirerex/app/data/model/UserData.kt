/*
 * User payload: an optional Profile plus a list of Post that defaults to empty.
 */
package com.brirerex.app.data.model

data class UserData(val profile: Profile? = null, val posts: List<Post> = emptyList())
