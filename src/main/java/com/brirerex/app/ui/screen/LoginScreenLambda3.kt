package com.brirerex.app.ui.screen

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Forwards to the login screen action with the state it captured. */
internal class LoginScreenLambda3(
    private val scope: CoroutineScope,
    private val state1: MutableState<*>,
    private val state2: MutableState<*>,
    private val state3: MutableState<*>,
    private val state4: MutableState<*>,
    private val state5: MutableState<*>,
    private val state6: MutableState<*>,
    private val state7: MutableState<*>,
    private val state8: MutableState<*>,
    private val context: Context,
    private val function: () -> Unit,
) : () -> Any? {
    /**
     * Hands the captured values on in the order they were captured and returns the action's result
     * unchanged, so callers see exactly what loginScreenAction returns.
     */
    override fun invoke(): Any? {
        return loginScreenAction(scope, state1, state2, state3, state4, state5, state6, state7, state8, context, function)
    }
}
