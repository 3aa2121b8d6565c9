/*
 * Sends the feedback through V1Call and applies the result to the shared Compose state. Saving is
 * cleared on both outcomes. Success clears the text fields and bumps tick, and failure shows the
 * server's message.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.V1Call

internal class FeedbackSubmitAction(
    private val context: Context,
    private val type: MutableState<String>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val tick: MutableState<Int>,
) {
    suspend fun submit() {
        val resp = V1Call.run { FeedbackSubmitRequest(type, content, contact).submit() }
        // This is cleared before branching, so the form leaves its saving state whether the call
        // succeeded or not.
        saving.value = false
        if (resp.ok) {
            Toast.makeText(context, "反馈已提交，感谢反馈", Toast.LENGTH_SHORT).show()
            content.value = ""
            contact.value = ""
            // Only content and contact are reset. type keeps its chosen value.
            tick.value = tick.value + 1
        } else {
            // A blank server message falls back to a generic failure text.
            Toast.makeText(context, resp.msg.ifBlank { "提交失败，请稍后重试" }, Toast.LENGTH_SHORT).show()
        }
    }
}
