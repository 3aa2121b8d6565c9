/*
 * Wraps the submit click as a Function0, so it can be passed as a no-argument callback, and invoke
 * forwards the captured state to handleFeedbackClick. The result is either a launched Job or null
 * when validation fails.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FeedbackSubmitClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val tick: MutableState<Int>,
) : Function0<Any?> {
    public override operator fun invoke(): Any? {
        return handleFeedbackClick(context, scope, type, content, contact, saving, tick)
    }
}

/**
 * The submit click: the same 5-character check as the screen, then saving starts and
 * FeedbackSubmitAction runs in scope.
 */
internal fun handleFeedbackClick(
    context: Context,
    scope: CoroutineScope,
    type: MutableState<String>,
    content: MutableState<String>,
    contact: MutableState<String>,
    saving: MutableState<Boolean>,
    tick: MutableState<Int>,
): Any? {
    // For example, "  ab c  " trims to "ab c", which has length 4, so it is rejected and saving
    // never turns on.
    if (content.value.trim().length < 5) {
        Toast.makeText(context, "请至少填写 5 个字", Toast.LENGTH_SHORT).show()
        return null
    }
    // This is set before launch, so saving is true for the whole coroutine. FeedbackSubmitAction
    // resets it when the call returns.
    saving.value = true
    return scope.launch { FeedbackSubmitAction(context, type, content, contact, saving, tick).submit() }
}
