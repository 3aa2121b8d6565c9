/*
 * Holds search results as lists of posts and users, both empty by default.
 */
package com.brirerex.app.data.model

data class SearchData(
    val posts: List<Post> = emptyList(),
    val users: List<UserRow> = emptyList()
)
