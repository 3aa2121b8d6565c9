/*
 * Carries a single blocked flag, which is false unless the reply sets it.
 */
package com.brirerex.app.data.model

data class BlockData(
    val blocked: Boolean = false
)
