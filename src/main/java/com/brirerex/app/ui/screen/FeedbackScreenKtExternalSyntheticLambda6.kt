package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class FeedbackScreenKtExternalSyntheticLambda6(
    private val context: Context,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val content: MutableState<String>,
    private val contact: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val tick: MutableState<Int>,
) : Function0<Any?> {
    /**
     * Each call forwards the captured screen state to handleFeedbackClick; this class keeps no
     * state of its own beyond these references.
     */
    public override operator fun invoke(): Any? {
        return handleFeedbackClick(context, scope, type, content, contact, saving, tick)
    }
}
