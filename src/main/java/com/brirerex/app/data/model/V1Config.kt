/*
 * Top-level config holding an optional V1AppInfo and V1Ref, both null by default.
 */
package com.brirerex.app.data.model

data class V1Config(
    val app: V1AppInfo? = null,
    val reference: V1Ref? = null,
)
