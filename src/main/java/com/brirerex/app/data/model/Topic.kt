/*
 * Topic with a name, slug and count, defaulting to empty strings and zero.
 */
package com.brirerex.app.data.model

data class Topic(val name: String = "", val slug: String = "", val count: Int = 0)
