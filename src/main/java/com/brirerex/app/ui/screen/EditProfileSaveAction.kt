/*
 * Packages the editor's save call as a no-argument function object, so the states it needs are
 * captured once and saving becomes a plain call. Invoking it forwards all twenty states unchanged
 * to editProfileSave.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import com.brirerex.app.data.model.V1Personal
import com.brirerex.app.data.model.V1Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the section renderer, refState here may hold null, and field6State through field19State
 * are star-projected, so this class only passes them on without reading any value.
 */
internal class EditProfileSaveAction(
    private val scope: CoroutineScope,
    private val refState: MutableState<V1Ref?>,
    private val context: Context,
    private val personalState: MutableState<V1Personal>,
    private val savingPersonalState: MutableState<Boolean>,
    private val scoreState: MutableState<Int?>,
    private val field6State: MutableState<*>,
    private val field7State: MutableState<*>,
    private val field8State: MutableState<*>,
    private val field9State: MutableState<*>,
    private val field10State: MutableState<*>,
    private val field11State: MutableState<*>,
    private val field12State: MutableState<*>,
    private val field13State: MutableState<*>,
    private val field14State: MutableState<*>,
    private val field15State: MutableState<*>,
    private val field16State: MutableState<*>,
    private val field17State: MutableState<*>,
    private val field18State: MutableState<*>,
    private val field19State: MutableState<*>,
) : () -> Unit {
    /**
     * Arguments are passed by position. Their order must stay aligned with
     * editProfileSave's parameter list.
     */
    override operator fun invoke(): Unit = editProfileSave(
        scope,
        refState,
        context,
        personalState,
        savingPersonalState,
        scoreState,
        field6State,
        field7State,
        field8State,
        field9State,
        field10State,
        field11State,
        field12State,
        field13State,
        field14State,
        field15State,
        field16State,
        field17State,
        field18State,
        field19State,
    )
}
