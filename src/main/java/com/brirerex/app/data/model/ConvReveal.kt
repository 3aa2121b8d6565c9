/*
 * Reveal status carried by ConversationData.
 */
package com.brirerex.app.data.model

data class ConvReveal(
    val state: String = "",
    val count: Int = 0,
    val threshold: Int = 20,
) {
    /**
     * Any state other than masked or revealed, including the empty default, leaves both flags
     * false.
     */
    val masked: Boolean get() = state == "masked"
    val revealed: Boolean get() = state == "revealed"
}
