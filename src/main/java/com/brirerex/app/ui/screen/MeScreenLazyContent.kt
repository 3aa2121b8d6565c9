package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every state holder and callback the Me screen list needs, so the list content can be
 * passed as a LazyListScope builder.
 */
private class MeScreenLazyContent(
    private val stateA: MutableState<Any?>,
    private val stateB: MutableState<Any?>,
    private val stateC: MutableState<Any?>,
    private val onActionA: () -> Unit,
    private val stateD: MutableState<Any?>,
    private val stateE: MutableState<Any?>,
    private val stateF: MutableState<Any?>,
    private val stateG: MutableState<Any?>,
    private val onActionB: () -> Unit,
    private val onActionC: () -> Unit,
    private val stateH: MutableState<Any?>,
    private val stateI: MutableState<Any?>,
    private val context: Context,
    private val onActionD: () -> Unit,
    private val onActionE: () -> Unit,
    private val onActionF: () -> Unit,
    private val onActionG: () -> Unit,
    private val stateJ: MutableState<Any?>,
    private val onActionH: () -> Unit,
    private val onActionI: () -> Unit,
    private val onActionJ: () -> Unit,
    private val onActionK: () -> Unit,
    private val onActionL: () -> Unit,
    private val onActionM: () -> Unit,
    private val stateK: MutableState<Any?>,
    private val stateL: MutableState<Any?>,
    private val onSelect: (Any?) -> Unit,
    private val scope: CoroutineScope,
    private val onActionN: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments are positional and many share a type, so a swapped pair still compiles. Keep this
     * order matched to buildMeScreenList, with the list scope last.
     */
    override fun invoke(listScope: LazyListScope) { buildMeScreenList(stateA, stateB, stateC, onActionA, stateD, stateE, stateF, stateG, onActionB, onActionC, stateH, stateI, context, onActionD, onActionE, onActionF, onActionG, stateJ, onActionH, onActionI, onActionJ, onActionK, onActionL, onActionM, stateK, stateL, onSelect, scope, onActionN, listScope) }
}
