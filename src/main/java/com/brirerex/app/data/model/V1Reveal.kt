/*
 * Reveal status; masked and revealed need an exact state match, so an empty state is neither.
 */
package com.brirerex.app.data.model

data class V1Reveal(
    val state: String = "",
    val count: Int = 0,
    val threshold: Int = 20,
) {
    val masked get() = state == "masked"
    val revealed get() = state == "revealed"
}
